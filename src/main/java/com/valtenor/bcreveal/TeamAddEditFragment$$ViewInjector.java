/*
 * Binds TeamAddEditFragment's progress view, name field and delete button, and wires two of them
 * to its handlers. Each text change in the name field calls onTextChanged with the new text, while
 * the before and after hooks do nothing. A click on the delete button calls b_delete. reset nulls
 * the three view fields.
 */
package com.valtenor.bcreveal;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

public class TeamAddEditFragment$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final TeamAddEditFragment target, Object source) {
        target.pb = finder.findRequiredView(source, R.id.pb, "field 'pb'");
        View view;
        view = finder.findRequiredView(source, R.id.et_name, "field 'et_name' and method 'onTextChanged'");
        target.et_name = (EditText) view;
        ((TextView) view).addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(
                    CharSequence text,
                    int start,
                    int before,
                    int count) {
                // Only the new text is forwarded; start, before and count are dropped, so the
                // handler cannot tell an insert from a delete.
                target.onTextChanged(text);
            }

            @Override public void beforeTextChanged(
                    CharSequence text,
                    int start,
                    int count,
                    int after) {
            }

            @Override public void afterTextChanged(
                    Editable editable) {
            }
        });
        view = finder.findRequiredView(source, R.id.b_delete, "field 'b_delete' and method 'b_delete'");
        target.b_delete = (Button) view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(
                    View clicked) {
                target.b_delete();
            }
        });
    }

    public static void reset(TeamAddEditFragment target) {
        target.pb = null;
        target.et_name = null;
        target.b_delete = null;
    }
}
