/*
 * Extends SimpleAdapter so each bound row gets a set background, a name colour chosen from a
 * hidden status column, and a spoken content description. The three setters only change fields
 * that getView reads on every call, so they affect rows bound after they are called.
 */
package hk.gov.valneren.mobileapp;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class ColorSimpleAdapter extends SimpleAdapter {
    Context context;
    List<?extends Map<String, ?>> data;

    private int rowBackgroundColor = Color.TRANSPARENT;
    private ColorStateList normalTextColor;
    private ColorStateList highlightTextColor;

    String firstDetail;
    String secondDetail;

    /**
     * firstDetail and secondDetail are fixed strings placed in every row's content description,
     * between the name and the status description.
     */
    public ColorSimpleAdapter(Context context, List<?extends Map<String, ?>> data, int resource, String[] from, int[] to, String firstDetail, String secondDetail) {
        super(context, data, resource, from, to);
        this.context = context;
        this.data = data;
        this.firstDetail = firstDetail;
        this.secondDetail = secondDetail;
    }

    public void setRowBackgroundColor(int color) {
        this.rowBackgroundColor = color;
    }

    public void setNormalTextColor(ColorStateList color) {
        this.normalTextColor = color;
    }

    public void setHighlightTextColor(ColorStateList color) {
        this.highlightTextColor = color;
    }

    @Override
    public View getView(int pos, View inView, ViewGroup parent) {
        // super.getView binds the from/to columns first, so the text views read below already hold
        // this row's values.
        View v = super.getView(pos, inView, parent);

        v.setBackgroundColor(this.rowBackgroundColor);

        // Both hidden columns must exist in the row layout, and the status text must parse as an
        // integer: a row whose status text is "2" takes highlightTextColor, while "0" or any other
        // number takes normalTextColor.
        TextView invisibleCpStatus = (TextView)v.findViewById(R.id.cpTbl_ColInvisible_cpWaitTimeStatus);
        TextView cpName = (TextView)v.findViewById(R.id.cpTbl_Col1_cpName);

        // Status 2 is shown in the highlight colour
        cpName.setTextColor(Integer.valueOf(invisibleCpStatus.getText().toString()) == 2 ? this.highlightTextColor : this.normalTextColor);

        String cpContentDesp = ((TextView)v.findViewById(R.id.cpTbl_ColInvisible_cpWaitTimeStatusDescription)).getText().toString();

        // Content description: name, first detail, second detail, status description
        v.setContentDescription(cpName.getText().toString() + ", " + this.firstDetail + ", " + this.secondDetail + ", " + cpContentDesp);
        return v;
    }
}
