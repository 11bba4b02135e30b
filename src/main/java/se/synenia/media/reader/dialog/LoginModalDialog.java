/*
 * Login form dialog with username and password fields, inline validation, a show/hide password
 * toggle, and links for forgotten credentials and registration built from custom content.
 * createView binds the views, wires the listeners and loads the custom texts. The login button
 * calls userLogin, which swaps the button for a loader and hands the credentials to UserManager.
 * Back on the main thread, a null result closes the dialog and runs the success action given to
 * newInstance; any other result shows a mapped error. One result code turns the form into a
 * confirmation step that retries without trimming. dismiss also clears the open-dialog flag on a
 * StartPageActivity host.
 */
package se.synenia.media.reader.dialog;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.StartPageActivity;
import se.synenia.media.reader.job.AuthenticateUserJob;
import se.synenia.media.reader.model.AppConfig;
import se.synenia.media.reader.model.CustomContentCollection;
import se.synenia.media.reader.model.Font;
import se.synenia.media.reader.model.FontWeight;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.usermanager.UserManager;
import se.synenia.media.reader.utils.StorageUtils;

import androidx.core.content.ContextCompat;

public class LoginModalDialog extends ModalDialog {

    private static final String TAG = LoginModalDialog.class.getSimpleName();
    private EditText usernameInput = null;
    private EditText passwordInput = null;
    private TextView titleLabel = null;
    private ImageView showHidePasswordButton = null;
    private TextView messageLabel = null;
    private TextView usernameErrorLabel = null;
    private TextView passwordErrorLabel = null;
    private TextView forgottenCredentialsLabel = null;
    private TextView registerLabel = null;
    private TextView errorLabel = null;
    private Button loginButton = null;
    private View loginLoaderView = null;
    private View loginLoaderBackgroundView = null;
    /**
     * Supplied only through newInstance and held in a field. close runs it only on successful
     * login, before dismissing.
     */
    private Runnable successAction = null;
    /**
     * Loaded when the instance is constructed. It is null if reading or parsing throws; the
     * exception is logged.
     */
    private AppConfig appConfig = loadAppConfig();
    private Button cancelButton = null;
    private UserManager userManager = new UserManager();

    private void close(boolean success) {
        if (success && successAction != null) {
            successAction.run();
        }

        dismiss();
    }

    public static String getStaticDialogTag() {
        return TAG;
    }

    /**
     * Both values must be non-null and non-empty. A username made only of spaces passes here; it
     * is trimmed only when focus changes or by the login flow.
     */
    private boolean isInputValid(CharSequence username, CharSequence password) {
        return username != null && password != null && isValidUsername(username) && password.length() != 0;
    }

    /**
     * The password counts as hidden only when the input type is exactly text plus password
     * variation. Any other type, such as visible password, counts as shown.
     */
    private boolean isPasswordHidden() {
        return passwordInput.getInputType() == (InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
    }

    private boolean isValidUsername(CharSequence charSequence) {
        return charSequence.length() != 0;
    }

    private AppConfig loadAppConfig() {
        try {
            return AppConfig.fromJson(StorageUtils.loadAppConfig());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return null;
    }

    /**
     * The headline falls back to a string resource, but the lead text has none and may be null,
     * which hides the message label. A missing forgot-password URL makes wrapUrl return "", which
     * renders empty and hides that label. A missing create-account URL sets registerHtml to null,
     * which hides the register label. Otherwise the register label shows the info text, a space,
     * then the link.
     */
    private void loadCustomContent() {
        Locale locale = getResources().getConfiguration().locale;

        setTitleHtml(CustomContentCollection.getString("text_login_headline", getString(R.string.dialog_login_header), locale));
        setMessageHtml(CustomContentCollection.getString("text_login_lead", locale));

        setForgottenCredentialsHtml(wrapUrl(CustomContentCollection.getUrl("external_link_forgot_password", locale), getString(R.string.login_forgot_password)));

        String createAccountUrl = wrapUrl(CustomContentCollection.getUrl("external_link_create_account", locale), getString(R.string.login_create_account));
        String registerHtml = createAccountUrl.isEmpty() ? null : (CustomContentCollection.getString("text_create_account_info", getString(R.string.login_no_account), locale) + " " + createAccountUrl);
        setRegisterHtml(registerHtml);
    }

    public static LoginModalDialog newInstance(Runnable successAction) {
        LoginModalDialog result = new LoginModalDialog();
        result.successAction = successAction;
        return result;
    }

    /**
     * Takes a string resource id, not text.
     */
    private void setErrorMessage(int error) {
        errorLabel.setText(error);
        errorLabel.setVisibility(View.VISIBLE);
    }

    private void setForgottenCredentialsHtml(String html) {
        setTextViewHtmlText(forgottenCredentialsLabel, html);
    }

    /**
     * The button is made INVISIBLE rather than GONE, so it keeps its layout space while the loader
     * shows.
     */
    private void setLoginButtonVisibility(boolean visible) {
        if (visible) {
            loginButton.setVisibility(View.VISIBLE);
            loginLoaderBackgroundView.setVisibility(View.GONE);
            loginLoaderView.setVisibility(View.GONE);
        } else {
            loginButton.setVisibility(View.INVISIBLE);
            loginLoaderBackgroundView.setVisibility(View.VISIBLE);
            loginLoaderView.setVisibility(View.VISIBLE);
        }
    }

    private void setMessageHtml(String html) {
        setTextViewHtmlText(messageLabel, html);

        boolean noText = messageLabel.getText().toString().isEmpty();
        // With no lead message, the title takes the header bottom padding so the fields keep their
        // spacing. When a message is present, the title padding is zero.
        int bottomPadding = noText ? getResources().getDimensionPixelSize(R.dimen.dialog_login_header_bottom_padding) : 0;
        titleLabel.setPadding(0, 0, 0, bottomPadding);
    }

    private void setRegisterHtml(String html) {
        setTextViewHtmlText(registerLabel, html);
    }

    private void setTitleHtml(String html) {
        setTextViewHtmlText(titleLabel, html);
    }

    private void trimTextField(EditText editText) {
        // Replacing the text fires the username text watcher, which can clear the error state and
        // recompute the button.
        editText.setText(editText.getText().toString().trim());
    }

    private void updateLoginButtonEnabled() {
        loginButton.setEnabled(isInputValid(usernameInput.getText(), passwordInput.getText()));
    }

    /**
     * The button is disabled and earlier errors are hidden before the request, so repeated taps
     * cannot start a second flow. All UI work in the callback is posted through
     * Dispatch.async.main. A null loginResult means success.
     */
    private void userLogin(boolean trimInputs) {
        String username = usernameInput.getText().toString();
        String password = passwordInput.getText().toString();

        setLoginButtonVisibility(false);
        loginButton.setEnabled(false);
        errorLabel.setVisibility(View.GONE);

        userManager.startLoginFlow(username, password, trimInputs, loginResult -> Dispatch.async.main(() -> {
            setLoginButtonVisibility(true);

            if (loginResult == null) {
                errorLabel.setVisibility(View.GONE);
                close(true);
            } else {
                // Login result codes; other codes show no message
                switch (loginResult.intValue()) {
                    case AuthenticateUserJob.NO_INTERNET_ERROR:
                        setErrorMessage(R.string.toastmsg_no_internet_connection);
                        break;

                    case -32001:
                        setErrorMessage(R.string.login_failed_customer_number_or_email);
                        break;

                    case -32010:
                        setErrorMessage(R.string.login_failed_too_many_users);

                        usernameInput.setEnabled(false);
                        passwordInput.setEnabled(false);
                        cancelButton.setVisibility(View.VISIBLE);
                        loginButton.setText(R.string.action_login_max_users);
                        loginButton.setOnClickListener(button -> userLogin(false));
                        break;

                    case AuthenticateUserJob.UNKNOWN_ERROR:
                        setErrorMessage(R.string.login_failed_unknown_error);
                        break;
                }

                // Reached for every non-null result, including codes with no message, regardless
                // of the current input validity.
                loginButton.setEnabled(true);
            }
        }));
    }

    /**
     * Views are bound first and loadCustomContent runs last because it writes into the title,
     * message, forgot and register labels. The error labels are bound after the listeners that use
     * them, which is fine because those listeners fire only after user input.
     */
    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.dialog_login, parent, false);
        final Context context = view.getContext();

        this.titleLabel = view.findViewById(R.id.title_label);
        this.titleLabel.setMovementMethod(LinkMovementMethod.getInstance());

        this.messageLabel = view.findViewById(R.id.message_label);
        this.messageLabel.setMovementMethod(LinkMovementMethod.getInstance());

        this.loginLoaderView = view.findViewById(R.id.login_loader);
        this.loginLoaderBackgroundView = view.findViewById(R.id.login_loader_background);
        this.loginButton = view.findViewById(R.id.login_button);
        this.loginButton.setOnClickListener(button -> userLogin(true));

        this.showHidePasswordButton = view.findViewById(R.id.show_hide_button);

        this.forgottenCredentialsLabel = view.findViewById(R.id.forgot_credentials_label);
        this.forgottenCredentialsLabel.setMovementMethod(LinkMovementMethod.getInstance());

        this.registerLabel = view.findViewById(R.id.register_label);
        this.registerLabel.setMovementMethod(LinkMovementMethod.getInstance());

        this.errorLabel = view.findViewById(R.id.login_error_label);

        this.cancelButton = view.findViewById(R.id.login_cancel_button);
        this.cancelButton.setOnClickListener(button -> close(false));

        this.usernameInput = view.findViewById(R.id.username_input);
        this.usernameInput.setHint(CustomContentCollection.getString(context, "placeholder_login_username", R.string.dialog_login_customer_email));
        // The field is trimmed on both focus gain and focus loss. The empty-username error appears
        // only when focus leaves.
        this.usernameInput.setOnFocusChangeListener((View v, boolean hasFocus) -> {
            trimTextField(usernameInput);

            String usernameString = usernameInput.getText().toString();
            boolean valid = isValidUsername(usernameString);

            if (hasFocus) {
                return;
            }

            if (!valid) {
                usernameErrorLabel.setVisibility(View.VISIBLE);
                usernameInput.setBackground(ContextCompat.getDrawable(context, R.drawable.modal_input_background_error));
            }
        });

        this.usernameInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Runs only when the inserted and replaced lengths differ. Typing one character
                // (before 0, count 1) or deleting one (before 1, count 0) clears the error and
                // recomputes the button. Replacing one selected character with another (1 and 1)
                // does not.
                if (count != before) {
                    usernameErrorLabel.setVisibility(View.GONE);
                    usernameInput.setBackground(ContextCompat.getDrawable(context, R.drawable.modal_input_background));

                    updateLoginButtonEnabled();
                }
            }
        });

        this.passwordInput = view.findViewById(R.id.password_input);
        this.passwordInput.setHint(CustomContentCollection.getString(context, "placeholder_login_password", R.string.dialog_login_password));
        this.passwordInput.setOnFocusChangeListener((View v, boolean hasFocus) -> {
            // The error shows only when focus leaves an empty password field.
            if (!hasFocus && this.passwordInput.getText().length() == 0) {
                passwordErrorLabel.setVisibility(View.VISIBLE);
                passwordInput.setBackground(ContextCompat.getDrawable(context, R.drawable.modal_input_background_error));
            }
        });

        this.passwordInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The error is cleared only when characters are inserted, while the button state
                // is recomputed on every change, including deletions.
                if (count > 0) {
                    passwordErrorLabel.setVisibility(View.GONE);
                    passwordInput.setBackground(ContextCompat.getDrawable(context, R.drawable.modal_input_background));
                }

                updateLoginButtonEnabled();
            }
        });

        this.showHidePasswordButton.setOnClickListener(button -> {
            // Toggles between the two input types and keeps the icon and accessibility description
            // in step. isPasswordHidden depends on the exact type set here.
            if (isPasswordHidden()) {
                passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                showHidePasswordButton.setImageResource(R.drawable.ic_hide_password_24dp);
                showHidePasswordButton.setContentDescription(context.getString(R.string.desc_hide_password_button));
            } else {
                passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                showHidePasswordButton.setImageResource(R.drawable.ic_show_password_24dp);
                showHidePasswordButton.setContentDescription(context.getString(R.string.desc_show_password_button));
            }
        });

        this.usernameErrorLabel = view.findViewById(R.id.username_error_label);
        this.passwordErrorLabel = view.findViewById(R.id.password_error_label);

        loadCustomContent();

        return view;
    }

    @Override
    public void dismiss() {
        // The host flag is cleared on every dismiss path, including close, the close button,
        // cancel and back, since all of them call dismiss.
        if (this.getActivity() instanceof StartPageActivity) {
            ((StartPageActivity) this.getActivity()).setDialogIsOpen(false);
        }

        super.dismiss();
    }

    @Override
    public String getDialogTag() {
        return TAG;
    }

    /**
     * ModalDialog.onCreateView calls this after createView, so titleLabel is already bound. The
     * base applies regular weight first, then the title is switched to bold.
     */
    @Override
    public void setTextViewFontDefault(View view) {
        super.setTextViewFontDefault(view);
        titleLabel.setTypeface(Font.LATO.getTypeface(getContext(), FontWeight.BOLD));
    }

    /**
     * Supplies empty before/after callbacks so the anonymous watchers in createView only implement
     * onTextChanged. The private constructor limits subclasses to this dialog.
     */
    public abstract class SimpleTextWatcher implements TextWatcher {
        private SimpleTextWatcher() {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    }
}
