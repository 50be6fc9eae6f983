/*
 * A fragment opts in by implementing the interface and returning its name from getScreenName.
 */
package no.priteria.routeplanner.common.fragment;

/**
 * A fragment whose screen is logged to analytics under its screen name.
 */
public interface TrackedFragment {

    String getScreenName();
}
