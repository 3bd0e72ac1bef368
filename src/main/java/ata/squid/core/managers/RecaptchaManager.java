/*
 * Obtains reCAPTCHA tokens through the reCAPTCHA tasks client and reports them to the game server
 * for assessment. The tasks client arrives asynchronously after construction, while the game
 * client and enabled flag arrive through onLogin. Until all three are present, execute yields a
 * task holding null and executeAndAssess does nothing.
 */
package ata.squid.core.managers;

import android.app.Application;
import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.managers.BaseRemoteManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.recaptcha.Recaptcha;
import com.google.android.recaptcha.RecaptchaAction;
import com.google.android.recaptcha.RecaptchaTasksClient;

public class RecaptchaManager extends BaseRemoteManager {

    /**
     * Set only by the success listener, so it stays null if creation fails.
     */
    private RecaptchaTasksClient tasksClient;
    private boolean enabled;

    public RecaptchaManager(Application application, String siteKey) {
        // No client exists yet; onLogin supplies it.
        super(null);
        tasksClient = null;
        enabled = false;

        // A site key reading null in any letter case leaves tasksClient null, so canExecute stays
        // false.
        if ("null".equalsIgnoreCase(siteKey)) {
            return;
        }

        Recaptcha.getTasksClient(application, siteKey)
                .addOnSuccessListener(r -> tasksClient = r);
    }


    private void assess(String action, String token) {
        Bundle params = new Bundle();
        params.putString("recaptcha_action", action);
        params.putString("recaptcha_token", token);
        client.performRemoteCall("game/recaptcha/assess/", params, null);
    }


    private boolean canExecute() {
        return enabled && client != null && tasksClient != null;
    }

    public Task<String> execute(RecaptchaAction action) {
        if (canExecute()) {
            return tasksClient.executeTask(action, 2131361833L);
        } else {
            // An already-completed task with a null result, so callers can attach listeners either
            // way.
            return Tasks.forResult(null);
        }
    }

    public void executeAndAssess(RecaptchaAction action) {
        if (canExecute()) {
            execute(action).addOnCompleteListener(task -> {
                // A failed task still sends the action to the server, with a null token.
                String token = task.isSuccessful() ? task.getResult() : null;
                assess(action.getAction(), token);
            });
        }
    }

    public void onLogin(Client client, boolean enabled) {
        this.client = client;
        // Passing false turns every execute call into the null-result path.
        this.enabled = enabled;
    }


    public Task<String> execute(String s) {
        // String overloads wrap the name as a custom action.
        return execute(RecaptchaAction.custom(s));
    }
    public void executeAndAssess(String s) {
        executeAndAssess(RecaptchaAction.custom(s));
    }
}
