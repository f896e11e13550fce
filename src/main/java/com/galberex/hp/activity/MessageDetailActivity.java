/*
 * Shows one service message. initData fills the title, time and content views from the "time" and
 * "content" intent extras and passes the "msgId" extra to MessageListAdapter.markRead.
 * initListeners wires the left title button, whose click closes the screen.
 */
package com.galberex.hp.activity;

import android.view.View;
import android.widget.TextView;

import com.galberex.hp.R;
import com.galberex.hp.adapter.MessageListAdapter;

/**
 * 服务消息详情：显示消息列表传来的一条消息的时间和内容
 */
public class MessageDetailActivity extends NetworkBaseActivity implements View.OnClickListener {

    @Override
    public void initData() {
        super.initData();
        // setContentView must run before the findViewById calls below, or they would find no
        // views.
        setContentView(R.layout.activity_message_detail);
        ((TextView) findViewById(R.id.common_title_name)).setText(R.string.common_title_name1);
        ((TextView) findViewById(R.id.message_detail_time)).setText(getIntent().getStringExtra("time"));
        ((TextView) findViewById(R.id.message_detail_content)).setText(getIntent().getStringExtra("content"));
        MessageListAdapter.markRead(getIntent().getStringExtra("msgId"));
    }

    @Override
    public void initListeners() {
        super.initListeners();
        findViewById(R.id.common_title_button_left).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.common_title_button_left) {
            finish();
            // Called right after finish() so that closing uses these slide-right animations
            // instead of the default transition.
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        }
    }
}
