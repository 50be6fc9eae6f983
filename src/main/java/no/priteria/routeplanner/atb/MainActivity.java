/*
 * Concrete main screen for this app; all behaviour comes from AbstractMainActivity.
 */
package no.priteria.routeplanner.atb;

import no.priteria.routeplanner.common.AbstractMainActivity;

public class MainActivity extends AbstractMainActivity {

}
