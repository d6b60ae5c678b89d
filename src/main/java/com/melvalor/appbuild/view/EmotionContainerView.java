/*
 * Panel that shows emotions in a grid, built once from the emotion database when the view is
 * created. Each row's code and text become one list entry, and its position matches its grid cell.
 * The panel starts hidden. setToggleView opens and closes it, and setEditText names the input
 * field that receives codes; a tap on that field closes the panel. canFinishActivity lets the back
 * key close an open panel first.
 */
package com.melvalor.appbuild.view;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.core.DBHelper;
import com.melvalor.appbuild.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 表情面板：表情来自表情数据库，点一个表情就把它的代码插入输入框的光标处。
 * 面板默认隐藏，由切换按钮打开或关闭。
 */
public class EmotionContainerView extends LinearLayout implements AdapterView.OnItemClickListener {

    private EditText editText = null;
    /** 每个表情：{代码, 文字} */
    private List<String[]> emotions = new ArrayList<String[]>();

    public EmotionContainerView(Context context) {
        super(context);
        init();
    }

    public EmotionContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        setVisibility(View.GONE);
        inflate(getContext(), R.layout.view_emotion_container, this);
        // In a layout editor the database isn't opened, so the panel shows with no emotions.
        if (isInEditMode()) return;

        loadEmotions();
        GridView grid = (GridView) findViewById(R.id.grid);
        grid.setAdapter(new EmotionAdapter());
        grid.setOnItemClickListener(this);
    }

    private void loadEmotions() {
        SQLiteDatabase db = DBHelper.getEmotionDatabase();
        // Without a database the list stays empty and the grid shows nothing.
        if (db == null) return;
        // Ordering by _id keeps the grid order stable, since grid positions index straight into
        // this list.
        Cursor cursor = db.rawQuery("SELECT code, text FROM emotion ORDER BY _id", null);
        while (cursor.moveToNext()) {
            emotions.add(new String[]{cursor.getString(0), cursor.getString(1)});
        }
        cursor.close();
        db.close();
    }

    /**
     * 点这个按钮打开或关闭面板；打开时收起软键盘
     */
    public void setToggleView(ImageView toggleView) {
        toggleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getVisibility() == View.VISIBLE) {
                    setVisibility(View.GONE);
                } else {
                    if (getContext() instanceof Activity) {
                        // The keyboard is hidden before the panel is shown, so the two are not on
                        // screen at the same time.
                        CommonUtil.hideSoftInput((Activity) getContext());
                    }
                    setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * 选中的表情插入这个输入框；点输入框打字时关闭面板
     */
    public void setEditText(EditText editText) {
        this.editText = editText;
        // This replaces any click listener the field already had.
        editText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setVisibility(View.GONE);
            }
        });
    }

    /**
     * 面板开着时返回键只关闭面板
     */
    public boolean canFinishActivity() {
        // Returns false when it used the back press to close the panel; true means the caller may
        // finish.
        if (getVisibility() == View.VISIBLE) {
            setVisibility(View.GONE);
            return false;
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (editText != null) {
            // getSelectionStart is -1 when the field has no cursor; clamping to 0 inserts at the
            // start instead of failing.
            int start = Math.max(editText.getSelectionStart(), 0);
            editText.getText().insert(start, emotions.get(position)[0]);
        }
    }

    private class EmotionAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return emotions.size();
        }

        @Override
        public Object getItem(int position) {
            return emotions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A given convertView is reused, and only its label is set each time.
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_emotion_item, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.text)).setText(emotions.get(position)[1]);
            return convertView;
        }
    }
}
