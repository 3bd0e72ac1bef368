package ata.helpfish.ui;

/**
 * The Helpfish UI widget: the tickets list, with ticket creation and single tickets on top of it.
 */
public class HelpfishFragment extends BaseHelpfishFragment {
}
