/*
 * Shows eight swipeable sections in a full-screen window, each a ContentFragment built from its
 * position. Through FullScreen a section can turn the window's full-screen flag on or off, and
 * visible fragments get each back press before the activity does.
 */
package danc.cisi.xiao;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.WindowManager;

import com.github.ikidou.fragmentBackHandler.BackHandlerHelper;

import danc.cisi.xiao.fragment.ContentFragment;

public class MainActivity extends FragmentActivity implements FullScreen {

    /**
     * Page count: positions 0 to 7 each get one section.
     */
    private static final int SECTIONS = 8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        FullScreenUtil.setFullScreen(this);

        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Position 3 becomes argument "3"; the adapter calls this only when no fragment
                // exists yet for that position.
                return ContentFragment.newInstance(String.valueOf(position));
            }

            @Override
            public int getCount() {
                return SECTIONS;
            }
        });
    }

    @Override
    public void setFullScreen(boolean isFull) {
        if (isFull) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onBackPressed() {
        // Only when no visible fragment takes the press does the default path finish the activity.
        if (!BackHandlerHelper.handleBackPress(this)) {
            super.onBackPressed();
        }
    }
}
