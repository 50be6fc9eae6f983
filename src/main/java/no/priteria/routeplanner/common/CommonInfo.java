package no.priteria.routeplanner.common;

/**
 * Process-wide holder of the application's feature switches; set up in AbstractApplication.onCreate.
 */
public class CommonInfo {

    private static CommonInfo instance;
    private final AbstractApplication application;

    private CommonInfo(AbstractApplication application) {
        this.application = application;
    }

    public static void init(AbstractApplication application) {
        instance = new CommonInfo(application);
    }

    public static CommonInfo getInstance() {
        return instance;
    }

    public ApplicationFeatures getApplicationFeatures() {
        return application;
    }
}
