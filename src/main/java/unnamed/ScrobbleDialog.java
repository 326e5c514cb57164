/*
 * Lets the user pick how plays are reported from four fixed options, shown as single-choice rows,
 * and saves the choice under the "scrobble" preference when OK is pressed. The constructor reads
 * the stored value to preselect a row. Row taps update selectedIndex, which drives both the radio
 * buttons and the neutral download button. That button is shown only for the second and third
 * options, opens a store page, and is wired in onShow.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;

public class ScrobbleDialog extends BaseListDialog {
    /**
     * Index into both labels and values. It defaults to 0 ("auto") when the stored value matches
     * no entry.
     */
    private int selectedIndex;
    /**
     * labels and values are parallel: labels[i] is shown for values[i], so both must keep the same
     * order and length.
     */
    private final String[] labels;
    private final String[] values;
    private ScrobbleAdapter adapter;

    public ScrobbleDialog(Context context) {
        super(context);

        labels = new String[]{
                context.getString(R.string.auto) + " (" + context.getString(R.string.default_value) + ")",
                "S FM",
                "Simple S FM Scrobbler",
                context.getString(R.string.none),
        };

        values = new String[]{
                "auto",
                "S FM",
                "simple.S FM",
                "none"
        };

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        String scrobble = pref.getString("scrobble", "auto");

        // For example, a stored "none" stops the loop at i = 3, while an unknown value leaves
        // selectedIndex at 0.
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(scrobble)) {
                selectedIndex = i;
                break;
            }
        }

        this.setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only OK writes the preference; Cancel saves nothing.
                if (selectedIndex >= 0 && selectedIndex < values.length) {
                    String result = values[selectedIndex];

                    if (result != null) {
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
                        pref.edit().putString("scrobble", result).apply();
                    }
                }
            }
        });

        // A null listener is passed here; the real click handler is set in onShow, once the button
        // exists.
        this.setButton(DialogInterface.BUTTON_NEUTRAL, context.getText(R.string.download), (OnClickListener) null);
        this.setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.cancel), (OnClickListener) null);

        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                final Button positiveButton = getButton(DialogInterface.BUTTON_NEUTRAL);
                if (positiveButton != null) {
                    // A click listener set directly on the button handles the press here, instead
                    // of the listener given to setButton.
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (selectedIndex == 1) {
                                AppUtils.openInMarket(getContext(), "s.fmstereo3", "Aquaiver");

                            } else if (selectedIndex == 2) {
                                AppUtils.openInMarket(getContext(), "s.fmstereo3", "Aquaiver");
                            }
                        }
                    });
                }

                // Applies the initial selection to the download button, which has no state of its
                // own before the dialog is shown.
                updateButtons();
            }
        });
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space, so the row of buttons does not shift
     * when the selection changes.
     */
    private void updateButtons() {
        Button positiveButton = getButton(DialogInterface.BUTTON_NEUTRAL);
        if (positiveButton != null) {
            boolean enabled = false;
            if (selectedIndex == 1 || selectedIndex == 2) {
                enabled = true;
            }

            positiveButton.setEnabled(enabled);
            positiveButton.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    protected void setupList(ListView listView) {
        adapter = new ScrobbleAdapter(getContext());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedIndex = position;
                // Redraws every row, so the radio for the old selection is cleared and the new one
                // is checked.
                adapter.notifyDataSetChanged();

                updateButtons();
            }
        });
    }

    @Override
    protected int getTitleRes() {
        return R.string.scrobbling;
    }

    @Override
    protected String getMessage() {
        return null;
    }

    class ScrobbleAdapter extends ArrayAdapter<String> {
        public ScrobbleAdapter(Context context) {
            super(context, R.layout.single_choice, R.id.text1, labels);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            RadioButton radio = (RadioButton) view.findViewById(R.id.radio);
            // The checked state comes from selectedIndex rather than from the reused view, so
            // recycled rows always show the current choice.
            radio.setChecked(selectedIndex == position);

            return view;
        }
    }
}
