/*
 * Supplies the rows of a ChoiceControl's list by reading the count, labels, selection and colours
 * straight from the owning control's fields on every call. Because nothing is copied, the control
 * must call notifyDataSetChanged after changing itemCount, labels, selectedIndex or colours.
 * getView builds or reuses one TextView per row and colours it as selected, striped or plain
 * according to owner.customColors. It then applies the owner's typeface and scaled font size.
 */
package com.milerel.kclientlibv40;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class ChoiceAdapter extends BaseAdapter {
    private final ChoiceControl owner;

    public ChoiceAdapter(ChoiceControl choiceControl) {
        owner = choiceControl;
    }

    //***** Métodos obrigatórios da classe ListAdapter *****
    //quantidade de itens na lista
    @Override
    public int getCount() {
        // Reads the owner's count live, so labels must hold at least this many entries for
        // getAnswerText.
        return owner.itemCount;
    }

    //retorna o texto exibido do item
    @Override
    public Object getItem(int position) {
        return getAnswerText(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids shift whenever the options are reloaded.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) convertView;
        if (view == null) {
            view = new TextView(owner.form);
        }

        // A null labels array or an out-of-range position is caught here, and the row shows empty
        // text instead of failing.
        try {
            view.setText(owner.labels[position]);
        } catch (Exception ex) {
            view.setText("");
        }

        //exibe apenas uma linha, com reticências no fim
        view.setSingleLine(true);
        // Single-line mode is reset on every call because a recycled view keeps whatever the
        // previous row set; multiLine overrides it only in the custom-colour branch.
        view.setEllipsize(TextUtils.TruncateAt.END);

        //cores personalizadas
        if (owner.customColors) {
            if (owner.multiLine) {
                view.setSingleLine(false);
            }
            if (owner.rowHeight > 0) {
                view.setHeight(owner.rowHeight);
            }

            if (position == owner.selectedIndex) {
                view.setTextColor(owner.selectedTextColor);
                view.setBackgroundColor(owner.selectedBackgroundColor);
            } else {
                view.setTextColor(CUtil.parseArgbColor(owner.foreColor));
                // Striping example: rows 1 and 3 take oddRowColor, while rows 0, 2 and 4 take
                // evenRowColor.
                if (((position % 2) != 0)) {
                    view.setBackgroundColor(owner.oddRowColor);
                } else {
                    view.setBackgroundColor(owner.evenRowColor);
                }
            }

            view.setTypeface(owner.typeface, owner.typefaceStyle);
            view.setTextSize(CDadosCarregados.bufferOffset, owner.form.scaleFontSize(owner.position[owner.form.orientation]));
            return view;
        } else {
            //destaca o item selecionado
            if (position == owner.selectedIndex) {
                // Without custom colours, the selected row always gets fixed white text on a fixed
                // blue background.
                view.setTextColor(Color.rgb(255, 255, 255));
                view.setBackgroundColor(Color.rgb(51, 153, 255));
            } else {
                view.setTextColor(CUtil.parseArgbColor(owner.foreColor));
                view.setBackgroundColor(owner.backgroundColor);
            }

            view.setTypeface(owner.typeface, owner.typefaceStyle);
            view.setTextSize(CDadosCarregados.bufferOffset, owner.form.scaleFontSize(owner.position[owner.form.orientation]));
            return view;
        }
    }

    public String getAnswerText(int position) {
        return owner.labels[position];
    }
}
