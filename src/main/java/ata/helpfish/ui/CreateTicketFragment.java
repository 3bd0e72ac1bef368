/*
 * Concrete form fragment; everything but its factory comes from BaseCreateTicketFragment.
 */
package ata.helpfish.ui;

/**
 * Form that opens a new ticket with the message typed in.
 */
public class CreateTicketFragment extends BaseCreateTicketFragment {

    public static CreateTicketFragment newInstance() {
        return new CreateTicketFragment();
    }

}
