/*
 * Exercises purchases through the Play billing library as the tests provide it. openPaidIssue asks
 * the download service to open a title-2 issue and waits for the purchase dialog to list its
 * subscription products. buyIssue walks a cancelled and then an owned single-issue purchase
 * through to the reader, restorePurchases sends owned subscriptions back to the server from
 * settings, and subscriptionNotice checks the notice shown when access has ended. Owned purchases
 * sit in a static map on BillingClient, which the After method empties by reflection so one test's
 * purchase never carries into the next.
 */
package se.synenia.media.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import se.synenia.media.reader.activity.StartPageActivity;
import se.synenia.media.reader.dialog.PurchaseModalDialog;
import se.synenia.media.reader.dialog.SubscriptionModalDialog;
import se.synenia.media.reader.model.CustomContentCollection;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.replica.ReplicaActivity;
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService;
import se.synenia.media.reader.usermanager.UserManager;
import se.synenia.media.reader.utils.Preferences;

/**
 * The purchase dialog for a paid issue and the Play purchase validated by the server; the
 * subscription notice.
 */
public class PurchaseTest extends AppTestCase {
    /**
     * Title 2, issue 2001, which the tests expect to stay closed to the user until bought.
     */
    private static final IssueIdentifier PAID_ISSUE = new IssueIdentifier(2, 2001);

    /**
     * Runs after each test. The map is static, so without clearing it a purchase set with
     * setPurchaseForTesting would still be owned in later tests.
     */
    @After
    public void forgetStorePurchases() throws Exception {
        // getDeclaredField throws NoSuchFieldException if the field is missing, so the cleanup
        // fails loudly; get(null) reads it as a static field.
        Field purchases = BillingClient.class.getDeclaredField("purchases");
        purchases.setAccessible(true);
        ((Map<?, ?>) purchases.get(null)).clear();
    }

    private static void login(String user, String password) {
        // Logs in through UserManager directly, without the dialog, then waits for a non-empty
        // token as the sign the flow finished.
        new UserManager().startLoginFlow(user, password, false, null);
        idleUntil("the login", () -> !Preferences.getToken().isEmpty());
    }

    private static DialogFragment dialog(StartPageActivity activity, Class<?> cls) {
        // Relies on each dialog being added with its class's simple name as tag; null means it is
        // not shown.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(cls.getSimpleName());
    }

    /** Opens the paid issue, which the user may not read, and returns the purchase dialog offered. */
    private static View openPaidIssue(StartPageActivity activity) {
        IssueDownloadService.forIssue(PAID_ISSUE).open();
        // The dialog can be found before its products are filled in, so the wait also needs at
        // least one subscription row.
        idleUntil("the purchase dialog", () -> dialog(activity, PurchaseModalDialog.class) != null
                && ((ViewGroup) dialog(activity, PurchaseModalDialog.class).getView().findViewById(R.id.purchase_subscription_holder)).getChildCount() > 0);
        return dialog(activity, PurchaseModalDialog.class).getView();
    }

    @Test
    public void buyIssue() throws Exception {
        StartPageActivity activity = launch().get();
        View dialog = openPaidIssue(activity);
        assertTrue(texts(dialog).contains("Business Weekly 2025-02-24"));
        // The active single-issue product and the active subscription of title 2; not the inactive one.
        ViewGroup products = dialog.findViewById(R.id.purchase_consumable_holder);
        ViewGroup subscriptions = dialog.findViewById(R.id.purchase_subscription_holder);
        assertEquals(1, products.getChildCount());
        assertEquals(1, subscriptions.getChildCount());
        // With an empty price the button text is the buy_with_price format with "" substituted.
        assertEquals(String.format(activity.getString(R.string.buy_with_price), ""), texts(products).get(0));

        // The store knows no purchase: the flow ends as cancelled and the issue stays closed.
        products.getChildAt(0).performClick();
        idleUntil("the dialog to close", () -> dialog(activity, PurchaseModalDialog.class) == null);
        // No activity was started, so the cancelled purchase did not open the reader.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The dialog closed, so the issue is opened again to get a fresh dialog and product
        // holder.
        products = openPaidIssue(activity).findViewById(R.id.purchase_consumable_holder);

        // A purchase the store owns is validated by the server, after which the issue opens.
        BillingClient.setPurchaseForTesting(BillingClient.SkuType.INAPP, new Purchase("{\"packageName\":\"se.synenia.media.reader\","
                + "\"productId\":\"business_weekly_single_issue\",\"purchaseToken\":\"token-2001\",\"purchaseState\":0}", "signature"));
        // This time the store returns the owned purchase, which the server validates before the
        // reader starts.
        products.getChildAt(0).performClick();
        Intent[] started = new Intent[1];
        // Assigning inside the condition keeps the intent, because getNextStartedActivity takes it
        // off Robolectric's queue and a second call would not return it.
        idleUntil("the reader", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(ReplicaActivity.class.getName(), started[0].getComponent().getClassName());
    }

    @Test
    public void restorePurchases() throws Exception {
        login("subscriber@example.com", "paper2025");
        StartPageActivity activity = SettingsTest.openSettings().get();
        SettingsTest.click(activity, R.id.restore_purchases_button);
        // With no owned subscriptions, restoring only shows this snackbar.
        idleUntil("the snackbar", () -> texts(activity.getWindow().getDecorView()).contains(activity.getString(R.string.snackbar_no_subscriptions)));

        // A subscription the store owns goes to the server again, which refuses it: its product is
        // no longer sold. The app says so.
        BillingClient.setPurchaseForTesting(BillingClient.SkuType.SUBS, new Purchase("{\"packageName\":\"se.synenia.media.reader\","
                + "\"productId\":\"business_weekly_yearly_2023\",\"purchaseToken\":\"token-yearly\",\"purchaseState\":0}", "signature"));
        SettingsTest.click(activity, R.id.restore_purchases_button);
        // The server's refusal reaches the user as a dialog whose text includes this message.
        idleUntil("the alert", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("The purchase could not be confirmed."));
    }

    @Test
    public void subscriptionNotice() {
        // The server answers that the user's trial of the paid title has ended.
        login("trial@example.com", "trial2025");
        StartPageActivity activity = launch().get();
        IssueDownloadService.forIssue(PAID_ISSUE).open();
        idleUntil("the notice", () -> dialog(activity, SubscriptionModalDialog.class) != null);
        View notice = dialog(activity, SubscriptionModalDialog.class).getView();
        // The expected header uses the same lookup as the app: the custom string for the key, with
        // the no_access resource passed as its default, in the current locale.
        assertEquals(CustomContentCollection.getString("text_needs_subscription_header", activity.getString(R.string.no_access),
                activity.getResources().getConfiguration().locale), texts(notice).get(0));
        notice.findViewById(R.id.subscribe_button).performClick();
        // Pressing subscribe closes the notice, which is all the test waits for.
        idleUntil("the notice to close", () -> dialog(activity, SubscriptionModalDialog.class) == null);
    }
}
