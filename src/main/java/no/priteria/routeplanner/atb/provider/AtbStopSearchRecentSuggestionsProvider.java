/*
 * Recent-search suggestions provider for stop searches that uses its own fully qualified class
 * name as its authority string.
 */
package no.priteria.routeplanner.atb.provider;

import no.priteria.routeplanner.common.provider.StopSearchRecentSuggestionsProvider;

public class AtbStopSearchRecentSuggestionsProvider extends StopSearchRecentSuggestionsProvider {
    protected final static String AUTHORITY =
            AtbStopSearchRecentSuggestionsProvider.class.getName();

    @Override
    protected String getAuthority() {
        return AUTHORITY;
    }
}
