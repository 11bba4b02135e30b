/*
 * Builds a purchase dialog for one issue, showing its title, name, thumbnail, login options and
 * one button for each matching in-app product and subscription. newInstance stores the issue and
 * an optional login callback. createView then fills the static labels and asks the host
 * StartPageActivity for SKU details of the products configured for the issue's title. Buttons are
 * added from the query callbacks. Each purchase button stores a BillingModel in Preferences before
 * it starts the billing flow and dismisses the dialog. dismiss also clears the activity's
 * dialog-open flag.
 */
package se.synenia.media.reader.dialog;

import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.StartPageActivity;
import se.synenia.media.reader.model.CustomContentCollection;
import se.synenia.media.reader.model.Font;
import se.synenia.media.reader.model.FontWeight;
import se.synenia.media.reader.model.InAppProducts;
import se.synenia.media.reader.model.IssueInfo;
import se.synenia.media.reader.net.GlideUtils;
import se.synenia.media.reader.net.authorization.AuthorityFactory;
import se.synenia.media.reader.usermanager.UserManager;
import se.synenia.media.reader.utils.Preferences;
import se.synenia.media.reader.utils.billing.BillingModel;
import se.synenia.media.reader.utils.billing.ProductUtils;

import com.android.billingclient.api.SkuDetails;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.RequestOptions;

public class PurchaseModalDialog extends ModalDialog {
    private static final String TAG = PurchaseModalDialog.class.getSimpleName();
    /**
     * Set only through newInstance, and every initializer reads it, so it must be non-null before
     * createView runs.
     */
    private IssueInfo issueInfo;
    private TextView messageLabel = null;
    private TextView loginLabel = null;
    /**
     * Optional; when null, the login button calls the login overload that takes no callback.
     */
    private Runnable onLoggedIn = null;
    private UserManager userManager = new UserManager();

    /**
     * Keeps only config entries of type "product" that are active and whose titleIds contain this
     * issue's title id, then queries their "inapp" SKU details and adds one button per returned
     * SKU.
     */
    private void initializeBuyButton(View dialogView, StartPageActivity activity) {
        List<String> issueProductNames = new ArrayList<String>();
        for (InAppProducts product : activity.getPersistentData().getAppConfig().inAppProducts) {
            if ("product".equals(product.purchaseType) && product.active && product.titleIds.contains(issueInfo.getTitleId())) {
                issueProductNames.add(product.productName);
            }
        }

        activity.querySkuDetails("inapp", issueProductNames, (responseCode, skuDetails) -> {
            // Sort by price text in descending order
            Collections.sort(skuDetails, (o1, o2) -> o2.getPrice().compareTo(o1.getPrice()));
            // The holder is looked up once per callback, and every SKU's button is appended to it.
            final LinearLayout purchaseConsumableHolder = dialogView.findViewById(R.id.purchase_consumable_holder);
            for (int i = 0; i < skuDetails.size(); i++) {
                final SkuDetails skuDetail = skuDetails.get(i);
                String searchedText = skuDetail.getPrice();

                // Logged-in users get the primary button style and others the secondary one, so
                // the button looks less prominent until the user logs in.
                if (userManager.isLoggedIn()) {
                    getLayoutInflater().inflate(R.layout.modal_button_primary, purchaseConsumableHolder);
                } else {
                    getLayoutInflater().inflate(R.layout.modal_button_secondary, purchaseConsumableHolder);
                }

                // inflate with a root attaches the new view and returns the root, so the button is
                // fetched by index; this assumes the holder had no children before the loop,
                // making child i the button just added for SKU i.
                final Button button = (Button) purchaseConsumableHolder.getChildAt(i);

                // The formatted price string from the SKU fills the placeholder in buy_with_price.
                button.setText(String.format(getString(R.string.buy_with_price), searchedText));
                button.setOnClickListener((v) -> {
                    // The purchase is recorded before the billing flow starts, pairing this
                    // SKU type with the issue identifier. The dialog then closes without waiting
                    // for the result.
                    Preferences.setCurrentPurchase(
                            new BillingModel(null, skuDetail.getType(), issueInfo.getIdentifier())
                    );
                    activity.initiatePurchaseFlow(skuDetail.getSku(), "inapp");
                    dismiss();
                });
            }
        });
    }

    /**
     * Shows HTML text from the custom content key, falling back to the purchase_description
     * resource; LinkMovementMethod makes any links in it clickable.
     */
    private void initializeInstructionsLabel(View dialogView) {
        TextView instructionsLabel = dialogView.findViewById(R.id.instructions_label);
        instructionsLabel.setMovementMethod(LinkMovementMethod.getInstance());
        // getContext can be null once the fragment is detached, so the Lato font is applied only
        // when a context exists.
        if (getContext() != null) {
            instructionsLabel.setTypeface(Font.LATO.getTypeface(getContext(), FontWeight.REGULAR));
        }
        Locale appLocale = getResources().getConfiguration().locale;
        String tagInstructionLabel = CustomContentCollection.getString(
                "text_in_app_products_lead", getString(R.string.purchase_description), appLocale);
        setTextViewHtmlText(instructionsLabel, tagInstructionLabel);
    }

    /**
     * The button is wired only when the app config enables login and no user is logged in;
     * otherwise its visibility stays whatever the layout sets.
     */
    private void initializeLoginButton(View dialogView) {
        final Button loginButton = dialogView.findViewById(R.id.login_button);
        final StartPageActivity activity = (StartPageActivity) getActivity();

        // Without a host activity the config cannot be read, so the button is left untouched.
        if (activity == null) {
            return;
        }

        if (activity.getPersistentData().getAppConfig().appHasLogin && !userManager.isLoggedIn()) {
            loginButton.setVisibility(View.VISIBLE);
            // The saved callback is passed to login when present, and the dialog closes right
            // after login starts.
            loginButton.setOnClickListener((v) -> {
                if (onLoggedIn == null) {
                    AuthorityFactory.getAuthority().login();
                } else {
                    AuthorityFactory.getAuthority().login(onLoggedIn);
                }
                dismiss();
            });
        }
    }

    /**
     * Keeps the label in a field and hides it when no custom login URL exists for the app locale.
     */
    private void initializeLoginLabel(View dialogView) {
        loginLabel = dialogView.findViewById(R.id.login_label);
        loginLabel.setMovementMethod(LinkMovementMethod.getInstance());

        Locale appLocale = getResources().getConfiguration().locale;

        URL loginUrl = CustomContentCollection.getUrl("external_link_log_in", appLocale);
        if (loginUrl != null) {
            String url = wrapUrl(loginUrl, getString(R.string.login));

            String prompt = CustomContentCollection.getString(
                    "text_purchase_login_prompt", getString(R.string.purchase_already_have_account), appLocale);
            // The prompt and the wrapped link are joined with a single space into one HTML string.
            String fullText = prompt + " " + url;
            setTextViewHtmlText(loginLabel, fullText);
        } else {
            loginLabel.setVisibility(View.GONE);
        }
    }

    /**
     * The field must be assigned before setMessage, which writes to it; the initial message is the
     * issue name.
     */
    private void initializeMessageLabel(View dialogView) {
        messageLabel = dialogView.findViewById(R.id.message_label);
        if (getContext() != null) {
            messageLabel.setTypeface(Font.LATO.getTypeface(getContext(), FontWeight.REGULAR));
        }
        messageLabel.setMovementMethod(LinkMovementMethod.getInstance());
        setMessage(issueInfo.getName());
    }

    /**
     * Same filter as the buy buttons, but for entries of type "subscription", queried as "subs"
     * SKUs.
     */
    private void initializeSubscriptionButtons(View dialogView, StartPageActivity activity) {
        List<String> subscriptionProductNames = new ArrayList<String>();
        for (InAppProducts product : activity.getPersistentData().getAppConfig().inAppProducts) {
            if ("subscription".equals(product.purchaseType) && product.active
                    && product.titleIds.contains(issueInfo.getTitleId())) {
                subscriptionProductNames.add(product.productName);
            }
        }

        activity.querySkuDetails("subs", subscriptionProductNames, (responseCode, skuDetails) -> {
            // Subscription periods are ISO 8601 codes such as "P1M" or "P3M". Index 1 holds a
            // single digit count and index 2 holds the unit letter. Codes are ordered first by the
            // unit's position in ProductUtils.sortedPeriods, then by count, so "P1M" comes before
            // "P3M" when both units are "M".
            Collections.sort(skuDetails, (o1, o2) -> {
                String firstPeriodCode = o1.getSubscriptionPeriod();
                String secondPeriodCode = o2.getSubscriptionPeriod();
                int firstPeriodInt = Integer.parseInt(firstPeriodCode.substring(1,2));
                int secondPeriodInt = Integer.parseInt(secondPeriodCode.substring(1,2));
                String firstPeriodType = firstPeriodCode.substring(2,3);
                String secondPeriodType = secondPeriodCode.substring(2,3);

                // indexOf gives -1 for a unit letter that is missing from sortedPeriods, which
                // places that code ahead of all known units.
                if (ProductUtils.sortedPeriods.indexOf(firstPeriodType)
                        < ProductUtils.sortedPeriods.indexOf(secondPeriodType)) {
                    return -1;
                } else if (ProductUtils.sortedPeriods.indexOf(firstPeriodType)
                        > ProductUtils.sortedPeriods.indexOf(secondPeriodType)) {
                    return 1;
                }
                return Integer.compare(firstPeriodInt, secondPeriodInt);
            });

            for (int i = 0; i < skuDetails.size(); i++) {
                final SkuDetails skuDetail = skuDetails.get(i);
                // Passes the unit letter and the one-digit count, parsed the same way as in the
                // comparator, to build the readable period label.
                String activePeriod = ProductUtils.getReadablePeriod(getContext(),
                        skuDetail.getSubscriptionPeriod().charAt(2),
                        Integer.parseInt(skuDetail.getSubscriptionPeriod().substring(1,2)));

                final LinearLayout purchaseSubscriptionHolder = dialogView.findViewById(R.id.purchase_subscription_holder);

                if (userManager.isLoggedIn()) {
                    getLayoutInflater().inflate(R.layout.modal_button_primary, purchaseSubscriptionHolder);
                } else {
                    getLayoutInflater().inflate(R.layout.modal_button_secondary, purchaseSubscriptionHolder);
                }

                // As with the buy buttons, child i is the button inflated for SKU i only while the
                // holder starts out empty.
                final Button button = (Button) purchaseSubscriptionHolder.getChildAt(i);

                button.setText(String.format(getString(R.string.subscribe_with_period), activePeriod, skuDetail.getPrice()));
                // Like the buy button, it records the purchase before starting the "subs" billing
                // flow, then closes.
                button.setOnClickListener((v) -> {
                    Preferences.setCurrentPurchase(
                            new BillingModel(null, skuDetail.getType(), issueInfo.getIdentifier())
                    );
                    activity.initiatePurchaseFlow(skuDetail.getSku(), "subs");
                    dismiss();
                });
            }
        });
    }

    /**
     * Shows HTML from the custom content collection, falling back to the purchase resource string,
     * in the regular Lato weight.
     */
    private void initializeTitleLabel(View dialogView) {
        TextView titleLabel = dialogView.findViewById(R.id.title_label);
        titleLabel.setMovementMethod(LinkMovementMethod.getInstance());
        if (getContext() != null) {
            titleLabel.setTypeface(Font.LATO.getTypeface(getContext(), FontWeight.REGULAR));
        }
        Locale appLocale = getResources().getConfiguration().locale;
        String prompt = CustomContentCollection.getString(
                "text_in_app_products_lead", getString(R.string.purchase), appLocale);
        setTextViewHtmlText(titleLabel, prompt);
    }

    /**
     * Loads the thumbnail through a Glide URL that carries request headers, showing the
     * placeholder drawable while loading; nothing loads without a host activity.
     */
    private void loadIssueThumbnail(View dialogView) {
        if (getActivity() != null) {
            GlideUrl glideThumbnailUrl = GlideUtils.getIssueThumbnailUrlWithHeaders(issueInfo);
            Glide.with(getActivity())
                    .load(glideThumbnailUrl)
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.placeholder_issue))
                    .into((ImageView) dialogView.findViewById(R.id.thumbnail_image));
        }
    }

    /**
     * Fields are assigned directly on the new instance, and a null onLoggedIn is allowed.
     */
    public static PurchaseModalDialog newInstance(IssueInfo issueInfo, Runnable onLoggedIn) {
        PurchaseModalDialog dialog = new PurchaseModalDialog();
        dialog.issueInfo = issueInfo;
        dialog.onLoggedIn = onLoggedIn;
        return dialog;
    }

    /**
     * The labels and the login button are set up first. The SKU queries come last, and their
     * buttons appear whenever the activity invokes each callback.
     */
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        View dialogView = inflater.inflate(R.layout.dialog_purchase, container, false);

        initializeTitleLabel(dialogView);
        initializeMessageLabel(dialogView);
        initializeLoginLabel(dialogView);
        initializeInstructionsLabel(dialogView);
        initializeLoginButton(dialogView);

        loadIssueThumbnail(dialogView);

        // This expects the host to be a StartPageActivity, since both purchase initializers call
        // its config and billing methods.
        StartPageActivity activity = (StartPageActivity) getActivity();

        initializeBuyButton(dialogView, activity);
        initializeSubscriptionButtons(dialogView, activity);

        return dialogView;
    }

    /**
     * Every dismissal path, including the purchase and login clicks, clears the activity's open
     * flag before the base dialog closes.
     */
    @Override
    public void dismiss() {
        if (getActivity() instanceof StartPageActivity) {
            ((StartPageActivity) getActivity()).setDialogIsOpen(false);
        }
        super.dismiss();
    }

    @Override
    public String getDialogTag() {
        // The tag is the simple class name, "PurchaseModalDialog".
        return TAG;
    }

    /**
     * Works only after initializeMessageLabel has assigned messageLabel, which happens in
     * createView.
     */
    public void setMessage(String message) {
        messageLabel.setText(message);
    }

    /**
     * Applies the base default fonts, then gives the title the bold Lato weight;
     * initializeTitleLabel sets the regular weight, so the one that runs last decides what shows.
     */
    @Override
    public void setTextViewFontDefault(View dialogView) {
        super.setTextViewFontDefault(dialogView);
        TextView titleLabel = dialogView.findViewById(R.id.title_label);
        if (getContext() != null) {
            titleLabel.setTypeface(Font.LATO.getTypeface(getContext(), FontWeight.BOLD));
        }
    }
}
