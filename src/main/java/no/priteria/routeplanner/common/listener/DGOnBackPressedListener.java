package no.priteria.routeplanner.common.listener;

/**
 * A fragment that wants the first chance to handle back.
 */
public interface DGOnBackPressedListener {

    /**
     * @return true when the back press was consumed
     */
    boolean onBackPressed();
}
