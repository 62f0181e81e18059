package in.zenravio.activities;

import android.os.Bundle;

import in.zenravio.R;
import in.zenravio.helpers.BaseActivity;

/**
 * Chat screen: a title and a back control. No menu entry leads here yet.
 */
public class ChatActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
    }
}
