/*
 * Lets the user pick one entry from a list of names passed in the launching intent, and returns
 * the value at the same index as the activity result. The names and values lists are parallel: row
 * i maps to itemValues[i]. Continue stays disabled until a row is clicked. It then reads the
 * list's checked position, puts the matching Parcelable under the selection key and finishes with
 * RESULT_OK.
 */
package ata.squid.common;

import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;

import java.util.ArrayList;
import java.util.List;

/**
 * A generic message/selection activity. Expects the following parameters, or else something
 * really crappy will happen:
 *
 * - title       A Java string to display as an activity title. Optional.
 * - item_names  A Java ArrayList of String names for each item to select from.
 * - item_values A Java ArrayList of Parcelable values associated with each item name.
 *
 * Returns the following results:
 * - selection   The item in the item values associated with the name selected.
 */
public class SelectMessageCommonActivity extends BaseActivity {
  public static final String PARAM_ITEM_NAMES = "item_names";
  public static final String PARAM_ITEM_VALUES = "item_values";
  public static final String PARAM_TITLE = "title";
  
  public static final String RESULT_SELECTION_KEY = "selection";

  @Injector.InjectView(R.id.select_message_continue_button) View continueButton;
  @Injector.InjectView(R.id.select_message_list) ListView list;
  
  protected ArrayList<String> itemNames;
  protected ArrayList<Parcelable> itemValues;
  
  @Override
  protected void onLogin() throws RemoteClient.FriendlyException {
    setContentViewWithActionBarShell(R.layout.select_message);
    
    String title = getIntent().getStringExtra(PARAM_TITLE);
    if (title != null) {
      setTitle(title);
    }
    
    // item_values must hold at least as many entries as item_names, so every clickable row has a
    // value at its index.
    itemNames = getIntent().getStringArrayListExtra(PARAM_ITEM_NAMES);
    itemValues = getIntent().getParcelableArrayListExtra(PARAM_ITEM_VALUES);
    
    continueButton.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v) {
        onContinue();
      }
    });
    // Disabled until the first row click, so onContinue is only reachable after a row has been
    // chosen.
    continueButton.setEnabled(false);
    
    ItemAdapter adapter = new ItemAdapter(itemNames);
    list.setAdapter(adapter);
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        continueButton.setEnabled(true);
      }
    });
  }
  
  public void onContinue() {
    // getCheckedItemPosition only reports a row when the list is in a choice mode that tracks the
    // clicked item.
    int id = list.getCheckedItemPosition();
    Parcelable selected = itemValues.get(id);

    Intent data = new Intent();
    data.putExtra(RESULT_SELECTION_KEY, selected);
    // For example, names [A, B] with values [x, y] and row B checked return y under selection.
    setResult(RESULT_OK, data);
    finish();
  }

  /**
   * Binds each name string into a row inflated from select_message_item, using holders the
   * injector fills.
   */
  private class ItemAdapter extends Injector.InjectorAdapter<SelectMessageItemViewHolder, String> {
    public ItemAdapter(List<String> items) {
      super(SelectMessageCommonActivity.this, R.layout.select_message_item, SelectMessageItemViewHolder.class, items);
    }

    @Override
    protected void bindView(int position, String item, View v, ViewGroup parent, SelectMessageItemViewHolder holder) {
      holder.name.setText(item);
    }
  }

  /**
   * A holder whose name view the injector fills from the row layout.
   */
  public static class SelectMessageItemViewHolder {
    @Injector.InjectView(R.id.select_message_item_name) TextView name;
  }
}
