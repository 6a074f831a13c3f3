package com.bigkoo.pickerview;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 条件选择器 OptionsPickerView（2.x）的替身：对话框里两列联动的列表和“确定”按钮，确定时报出
 * 两列选中的位置（第三列恒为 0）。列表项文字取其 getPickerViewText()，没有时取 toString()。
 */
public class OptionsPickerView<T> {
    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int option2, int options3);
    }

    private final Dialog dialog;
    private final TextView title;
    private final ListView list1;
    private final ListView list2;
    private ArrayList<ArrayList<T>> options2;
    private int sel1;
    private int sel2;
    private OnOptionsSelectListener listener;

    public OptionsPickerView(Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(context);
        title = new TextView(context);
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Only a confirm button; the library's picker also has a cancel button that closes it
        // without calling the listener.
        Button ok = new Button(context);
        ok.setText("确定");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onOptionsSelect(sel1, sel2, 0);
                }
            }
        });
        bar.addView(ok);
        root.addView(bar);
        LinearLayout lists = new LinearLayout(context);
        list1 = new ListView(context);
        list2 = new ListView(context);
        list1.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list2.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lists.addView(list1, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        lists.addView(list2, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        root.addView(lists, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (240 * context.getResources().getDisplayMetrics().density)));
        list1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setSelectOptions(position, 0);
            }
        });
        list2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                sel2 = position;
            }
        });
        dialog.setContentView(root);
    }

    /** 第二列总是随第一列联动 */
    public void setPicker(ArrayList<T> options1, ArrayList<ArrayList<T>> options2, boolean linkage) {
        this.options2 = options2;
        list1.setAdapter(adapter(options1));
        setSelectOptions(0, 0);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    /** 列表不循环滚动 */
    public void setCyclic(boolean cyclic1, boolean cyclic2, boolean cyclic3) {
    }

    public void setOnoptionsSelectListener(OnOptionsSelectListener listener) {
        this.listener = listener;
    }

    public void setSelectOptions(int option1, int option2) {
        sel1 = option1;
        sel2 = option2;
        list1.setItemChecked(option1, true);
        list1.setSelection(option1);
        list2.setAdapter(option1 < options2.size() ? adapter(options2.get(option1)) : null);
        list2.setItemChecked(option2, true);
        list2.setSelection(option2);
    }

    public void show() {
        dialog.show();
    }

    private ArrayAdapter<String> adapter(List<T> items) {
        List<String> texts = new ArrayList<String>();
        for (T item : items) {
            String text;
            try {
                text = (String) item.getClass().getMethod("getPickerViewText").invoke(item);
            } catch (Exception e) {
                text = String.valueOf(item);
            }
            texts.add(text);
        }
        return new ArrayAdapter<String>(list1.getContext(), android.R.layout.simple_list_item_single_choice, texts);
    }
}
