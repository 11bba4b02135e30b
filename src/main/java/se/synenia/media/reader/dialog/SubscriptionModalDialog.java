/*
 * Shows a modal notice that a subscription is needed, with a title, a message, an optional line
 * for activating an existing subscription, and one button. createView inflates the layout and
 * binds each view through the initialize helpers before loadCustomContent fills them, because the
 * setters write straight into those fields. Each text is looked up in CustomContentCollection for
 * the current locale, falling back to a string resource. The button starts out only dismissing the
 * dialog. If a subscription URL is configured, its listener is replaced so it opens the URL in a
 * browser; otherwise its text becomes the platform OK label.
 */
package se.synenia.media.reader.dialog;

import android.content.Intent;
import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.net.URL;
import java.util.Locale;

import se.synenia.media.reader.R;
import se.synenia.media.reader.model.CustomContentCollection;
import se.synenia.media.reader.model.Font;
import se.synenia.media.reader.model.FontWeight;

public class SubscriptionModalDialog extends ModalDialog {

    private TextView titleLabel;
    private TextView messageLabel;
    private TextView activateLabel;
    private Button subscribeButton;

    private void initializeActivateLabel(View v) {
        activateLabel = v.findViewById(R.id.activate_suscription_label);
        // LinkMovementMethod makes links inside the HTML text of this label respond to taps; the
        // title and message labels are set up the same way.
        activateLabel.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void initializeMessageLabel(View v) {
        messageLabel = v.findViewById(R.id.message_label);
        messageLabel.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void initializeSubscribeButton(View v) {
        subscribeButton = v.findViewById(R.id.subscribe_button);
        // Default action only; setSubscribeButtonDestinationUrl replaces this listener when a
        // subscription URL exists.
        subscribeButton.setOnClickListener(v1 -> dismiss());
    }

    private void initializeTitleLabel(View v) {
        titleLabel = v.findViewById(R.id.title_label);
        titleLabel.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void loadCustomContent() {
        // The configuration locale picks the language variant of every CustomContentCollection
        // lookup below.
        Locale language = getResources().getConfiguration().locale;

        String title = CustomContentCollection.getString("text_needs_subscription_header", getString(R.string.no_access), language);
        setTitleHtml(title);

        String message = CustomContentCollection.getString("text_needs_subscription_lead", getString(R.string.no_active_subscription), language);
        setMessageHtml(message);

        String buttonLabel = CustomContentCollection.getString("text_needs_subscription_button", getString(R.string.subscription_action), language);
        // This label can still be replaced: setSubscribeButtonDestinationUrl sets it to the
        // platform OK text when there is no URL.
        subscribeButton.setText(buttonLabel);

        URL subscriptionUrl = CustomContentCollection.getUrl("external_link_needs_subscription", language);
        setSubscribeButtonDestinationUrl(subscriptionUrl);

        URL activateUrl = CustomContentCollection.getUrl("external_link_activate", language);
        String activateMessage = CustomContentCollection.getString("text_activate_here", language);
        // This local String shadows the activateLabel field; setActivateSubscriptionHtml below
        // still writes to the field's TextView.
        String activateLabel = CustomContentCollection.getString("text_already_have_subscription", getString(R.string.already_have_subscription), language);
        // The activation line needs both a URL and a non-empty link text; otherwise null is
        // passed, so even the "already have a subscription" text is not shown.
        if (activateUrl != null && activateMessage != null && !activateMessage.isEmpty()) {
            // Appends a line break and the link built by wrapUrl from the URL and its text.
            activateLabel += "<br>" + wrapUrl(activateUrl, activateMessage);
        }
        else {
            activateLabel = null;
        }
        setActivateSubscriptionHtml(activateLabel);
    }

    /**
     * Takes no arguments, because all content is loaded from CustomContentCollection when the view
     * is created.
     */
    public static SubscriptionModalDialog newInstance() {
        SubscriptionModalDialog dialog = new SubscriptionModalDialog();

        return dialog;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.dialog_subscription_notice, container, false);

        initializeTitleLabel(view);
        initializeMessageLabel(view);
        initializeActivateLabel(view);
        initializeSubscribeButton(view);

        loadCustomContent();

        return view;
    }

    @Override
    public String getDialogTag() {
        return SubscriptionModalDialog.class.getSimpleName();
    }

    public void setActivateSubscriptionHtml(String html) {
        setTextViewHtmlText(activateLabel, html);
    }

    public void setMessageHtml(String html) {
        setTextViewHtmlText(messageLabel, html);
    }

    public void setSubscribeButtonDestinationUrl(URL url) {
        if(url != null) {
            subscribeButton.setOnClickListener(v1 -> {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(url.toString()));
                startActivity(browserIntent);
                dismiss();
            });
        }
        else {
            // With no destination the listener stays the dismiss set in initializeSubscribeButton,
            // so the button reads OK and just closes the dialog.
            subscribeButton.setText(android.R.string.ok);
        }
    }

    @Override
    public void setTextViewFontDefault(View view) {
        super.setTextViewFontDefault(view);

        // Found through the passed view rather than the field, and set after the superclass call,
        // so the title ends up bold Lato.
        TextView titleLabel = view.findViewById(R.id.title_label);
        titleLabel.setTypeface(Font.LATO.getTypeface(getContext(), FontWeight.BOLD));
    }

    public void setTitleHtml(String html) {
        setTextViewHtmlText(titleLabel, html);
    }
}
