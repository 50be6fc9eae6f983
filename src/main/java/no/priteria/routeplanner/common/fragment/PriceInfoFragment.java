/*
 * Shows the fare details of one Trip passed in the fragment arguments. It turns the trip's fare
 * categories and products into a JSON string, loads a bundled HTML page in a WebView and, once the
 * page has loaded, hands that string to the page's loadTripFare JavaScript function. When there
 * are no categories or the JSON cannot be built, the WebView is hidden and a no-price message is
 * shown instead. The trip's fare notes are always listed below as HTML paragraphs, and a map menu
 * item opens the trip on a map.
 */
package no.priteria.routeplanner.common.fragment;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import no.priteria.routeplanner.common.CommonInfo;
import no.priteria.routeplanner.common.R;
import no.priteria.routeplanner.common.util.AnalyticsUtil;
import no.priteria.routeplanner.common.util.IntentUtil;
import no.priteria.routeplanner.model.Trip;
import no.priteria.routeplanner.model.TripFareCategory;
import no.priteria.routeplanner.model.TripFareProduct;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PriceInfoFragment extends Fragment implements TrackedFragment {
    private static final String TAG = "PriceInfoActivity";
    private Trip trip;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // A retained instance is not created again on a configuration change, so the trip read
        // below survives rotation without being read again.
        setRetainInstance(true);
        // The arguments must hold a Serializable Trip under the key "Trip".
        trip = (Trip) this.getArguments().getSerializable("Trip");
    }

    @Override
    public void onResume() {
        super.onResume();
        if(CommonInfo.getInstance().getApplicationFeatures().enableGoogleAnalytics()){
            AnalyticsUtil.logScreen(getScreenName());
        }
        if(CommonInfo.getInstance().getApplicationFeatures().enableFirebaseAnalytics()&& getActivity() != null){
            AnalyticsUtil.logScreenInFirebase(getActivity(), this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_price_info, container, false);
        final WebView priceInfoWebView = view.findViewById(R.id.price_info_view);
        WebSettings webSettings = priceInfoWebView.getSettings();
        // JavaScript must be enabled for the javascript: call made after the page has loaded.
        webSettings.setJavaScriptEnabled(true);
        priceInfoWebView.setWebChromeClient(new WebChromeClient());
        // The page loads asynchronously, so the WebViewClient set just below receives the
        // onPageFinished callback.
        priceInfoWebView.loadUrl("file:///android_asset/price_info.html");
        // Null here means the trip has no fare categories or the JSON could not be built, and
        // either case leads to the no-price message.
        final String tripFareJsonString = getTripFareAsJsonString(trip);
        if (tripFareJsonString != null) {
            priceInfoWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Pass the JSON as a properly escaped JavaScript string literal
                    priceInfoWebView.loadUrl("javascript:loadTripFare(" + JSONObject.quote(tripFareJsonString) + ")");
                }
            });
        } else {
            priceInfoWebView.setVisibility(View.GONE);
            TextView noPriceInfoText = view.findViewById(R.id.noprice_info_view);
            noPriceInfoText.setText(Html.fromHtml(getString(R.string.no_price_info)));
            noPriceInfoText.setVisibility(View.VISIBLE);
        }
        TextView priceNote = view.findViewById(R.id.price_note_view);
        // The notes are shown whether or not price data exists.
        priceNote.setText(Html.fromHtml(generateTravelNotesHtml()));

        return view;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_show_on_map) {
            startActivity(IntentUtil.getTripMapIntent(getActivity().getApplicationContext(), trip));
            return true;
        }
        // Returns false without calling the superclass for every item except the map action.
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        final PorterDuffColorFilter enabledColor = new PorterDuffColorFilter(ResourcesCompat.getColor(getResources(), R.color.menu_item_enabled, null), PorterDuff.Mode.SRC_ATOP);
        inflater.inflate(R.menu.menu_item_map, menu);
        menu.findItem(R.id.menu_show_on_map).getIcon().setColorFilter(enabledColor);
    }

    // Add the trip fare to a JSON string that can be parsed in JavaScript
    private String getTripFareAsJsonString(Trip trip) {
        // Produces
        // {"categories":[{"categoryName":…,"products":[{"productName":…,"productFare":…,"productDescription":…}]}]},
        // keeping the order of categories and products. It returns null before building anything
        // when the category list is empty, and also returns null on a JSONException.
        String jsonString;
        try {
            JSONObject fareJson = new JSONObject();

            JSONArray categoriesJson = new JSONArray();
            if (trip.getTripFare().getTripFareCategories().size() == 0) {
                return null;
            }
            for (TripFareCategory category : trip.getTripFare().getTripFareCategories()) {
                JSONObject categoryJson = new JSONObject();
                categoryJson.put("categoryName", category.getCategory());

                JSONArray productsJson = new JSONArray();
                for (TripFareProduct product : category.getProducts()) {
                    JSONObject productJson = new JSONObject();
                    // Product names are stored in localized form, so the page shows the translated
                    // label.
                    productJson.put("productName", getLocalizedProductName(product.getProductName()));
                    productJson.put("productFare", product.getFare());
                    productJson.put("productDescription", product.getDescription());
                    productsJson.put(productJson);
                }
                categoryJson.put("products", productsJson);
                categoriesJson.put(categoryJson);
            }
            fareJson.put("categories", categoriesJson);
            jsonString = fareJson.toString();
        } catch (JSONException e) {
            Log.e(TAG, "Error when creating JSON, " + e);
            jsonString = null;
        }
        return jsonString;
    }

    // FIXME: Should not be tightly connected to the delivered content
    private String getLocalizedProductName(String productName) {
        String localizedName;
        // The four known codes map to string resources, for example "BARN" to
        // price_category_child; any other name passes through unchanged.
        switch (productName) {
            case "VOKSEN": localizedName = getString(R.string.price_category_adult);
                break;
            case "BARN": localizedName = getString(R.string.price_category_child);
                break;
            case "HONNØR": localizedName = getString(R.string.price_category_senior);
                break;
            case "VERNEPL.": localizedName = getString(R.string.price_category_military);
                break;
            default: localizedName = productName;
        }
        return localizedName;
    }

    // Generate the HTML fragment with the travel notes supplied by API
    // Should have a simple <br/>, but not html document tags
    private String generateTravelNotesHtml() {
        // Each note becomes "<p>- note</p>", so ["A","B"] gives "<p>- A</p><p>- B</p>", and an
        // empty note list gives an empty string. The notes are not escaped, so any markup inside
        // them is interpreted by Html.fromHtml.
        StringBuilder travelNotes = new StringBuilder("");
        for (String travelNote : trip.getTripFare().getFareNotes()) {
            travelNotes.append("<p>");
            travelNotes.append("- ");
            travelNotes.append(travelNote);
            travelNotes.append("</p>");
        }

        return travelNotes.toString();
    }

    @Override
    public String getScreenName(){
        // Name logged by the analytics calls in onResume.
        return "Price details";
    }
}
