/*
 * Declares the single login hook that BaseFragment implements as onLogin.
 */
package ata.squid.common;

interface LifecycleFragment {
    void onLogin();
}
