/*
 * Builds and at once shows an error dialog from the dialog_error layout, with the title in bold
 * and the message in the regular weight of the same font. The constructors do all the work,
 * including show(). setOnCancel and setOnOk therefore attach click handlers to a dialog that is
 * already visible, and they return this for chaining. The handlers receive the dialog; nothing
 * here dismisses it on click.
 */
package se.synenia.media.reader.utils;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import se.synenia.media.reader.R;
import se.synenia.media.reader.model.Font;
import se.synenia.media.reader.model.FontWeight;

import androidx.appcompat.app.AlertDialog;

public class ErrorDialogBuilder {

    private final AlertDialog.Builder builder;
    private final TextView titleLabel;
    private final TextView messageLabel;
    private final Dialog dialog;
    private final View alertView;

    public interface ButtonPressedListener {
        void onButtonPressed(Dialog dialog);
    }

    /**
     * Resolves both string resources and delegates to the String constructor.
     */
    public ErrorDialogBuilder(Activity context, int title, int message) {
        this(context, context.getString(title), context.getString(message));
    }

    public ErrorDialogBuilder(Activity context, String title, String message) {
        builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = context.getLayoutInflater();
        alertView = inflater.inflate(R.layout.dialog_error, null);
        builder.setView(alertView);

        titleLabel = alertView.findViewById(R.id.title_label);
        messageLabel = alertView.findViewById(R.id.message_label);

        titleLabel.setTypeface(Font.LATO.getTypeface(context, FontWeight.BOLD));
        messageLabel.setTypeface(Font.LATO.getTypeface(context, FontWeight.REGULAR));

        titleLabel.setText(title);
        messageLabel.setText(message);

        // show() both creates and displays the dialog, so it comes last, after the view has been
        // filled in.
        dialog = builder.show();
    }

    public Dialog getDialog() {
        return dialog;
    }

    public ErrorDialogBuilder setOnCancel(final ButtonPressedListener buttonPressedListener) {
        View cancelButton = alertView.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(view -> {
            buttonPressedListener.onButtonPressed(dialog);
        });
        return this;
    }

    public ErrorDialogBuilder setOnOk(final ButtonPressedListener buttonPressedListener) {
        View okButton = alertView.findViewById(R.id.ok_button);
        okButton.setOnClickListener(view -> {
            buttonPressedListener.onButtonPressed(dialog);
        });
        return this;
    }

}
