/*
 * Hosts the main two-page screen: a tab strip and a ViewPager kept in step with each other, a
 * toolbar label showing the device's local IP and port, and a toolbar menu icon that reflects the
 * login and VIP state held by UserManager. onCreate builds the views and the two fragments. Every
 * resume checks the accessibility permission and re-syncs the user, fetching fresh user info from
 * the server unless the stored user is a developer. The menu item opens a dialog chosen from the
 * login, VIP and developer flags, or a login dialog whose dismissal re-enters the same flow. Back
 * never closes the screen; it sends the task to the background.
 */
package com.melnovo.aplug;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melnovo.aplug.dialog.LoginDialog;
import com.melnovo.aplug.dialog.VcodeDialog;
import com.melnovo.aplug.ui.gallery.DevelopFragment;
import com.melnovo.aplug.ui.send.SendFragment;
import com.melnovo.aplug.user.UserManager;
import com.melnovo.http.ApiClient;
import com.melnovo.http.ApiUrls;
import com.melnovo.http.Params;
import com.melnovo.http.Result;
import com.melnovo.http.ResultCallback;
import com.melnovo.http.dao.UserDao;
import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import app.util.NetUtil;
import app.util.StatusDialog;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends BaseActivity implements Toolbar.OnMenuItemClickListener {
    private CommonTabLayout tabLayout;
    private ViewPager viewPager;
    private Toolbar toolbar;
    private TextView ipText;
    private ImageButton actionButton;
    private String address;

    /**
     * Pages for the ViewPager, filled in initData. Its size is the adapter's page count, so it
     * must keep the same length and order as tabEntities or a tab would point at a missing page.
     */
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    /**
     * Read only by getPageTitle, whose positions are bounded by fragments.size(); with two
     * fragments, only the first two titles are ever used.
     */
    private final String[] titles = {"线上脚本", "本地脚本", "关于我们"};
    /**
     * Icon and title lists for the tab strip, parallel by index: entry i of each list belongs to
     * tab i, and each CustomTabEntity reads them lazily by its captured position.
     */
    private ArrayList<Integer> tabIconsSelected = new ArrayList<>();
    private ArrayList<Integer> tabIcons = new ArrayList<>();
    private ArrayList<String> tabTitles = new ArrayList<>();
    private List<CustomTabEntity> tabEntities = new ArrayList<>();

    @Override
    public void onBackPressed() {
        // Moves the whole task behind other apps instead of finishing, so this activity and
        // whatever it started stay alive; the toast tells the user it is still running.
        moveTaskToBack(true);
        Toast.makeText(this, "后台正常运行", Toast.LENGTH_SHORT).show();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.activity_tablayout);
        // Resets the static hasStarted flag on SplshActivity once this screen has been created.
        SplshActivity.hasStarted = false;
        toolbar = findViewById(R.id.toolbar);
        // The menu is inflated straight into the toolbar rather than through the options menu,
        // which is disabled below; updateVipIcon and logout look up R.id.menu_setting in this
        // toolbar menu.
        toolbar.inflateMenu(R.menu.vip_menu);
        toolbar.setOnMenuItemClickListener(this);
        ipText = findViewById(R.id.address_text);

        address = NetUtil.getLocalIp(this) + ":" + SpaceF.port;
        ipText.setText(address);
        ipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the stored address field, not the TextView text, so the clipboard gets
                // exactly IP:port.
                ClipData clip = ClipData.newPlainText("Label", address);
                cmb.setPrimaryClip(clip);//将内容放入粘贴管理器,在别的地方长按选择"粘贴"即可
                Toast.makeText(HomeActivity.this, "已将ip复制到剪切板", Toast.LENGTH_SHORT).show();
            }
        });

        actionButton = findViewById(R.id.tool_button);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatusDialog.showStatusDialog(HomeActivity.this);
            }
        });

        // Must run after setContentView because it looks up the pager and tab views by id.
        initData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Returning false keeps the activity options menu from being shown; the toolbar menu
        // inflated in onCreate is the only menu.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Catches back at key-down with the same behaviour as onBackPressed; returning true
        // consumes the event so default back handling never finishes the activity from here.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                moveTaskToBack(true);
                Toast.makeText(HomeActivity.this, "后台正常运行", Toast.LENGTH_SHORT).show();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.menu_setting) {
            showVipDialog();
        }
        // Only menu_setting has an action; every click is reported as not consumed.
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onResume() {
        super.onResume();
        // Both run on every return to the foreground, so a login or VIP change made elsewhere
        // shows up in the toolbar icon without restarting the activity.
        checkAccessibilityPermission();
        refreshUserState();
    }


    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    /**
     * Serves the fragments list by index. FragmentPagerAdapter keeps pages it has created in the
     * FragmentManager and calls getItem only when a page has not been created yet.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }

    private void initTabListeners() {
        // Tab taps drive the pager; the page-change listener below drives the tabs back, so
        // swiping and tapping stay in step.
        tabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                viewPager.setCurrentItem(position);
            }

            @Override
            public void onTabReselect(int position) {

            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                tabLayout.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Opens on the first page, the SendFragment.
        viewPager.setCurrentItem(0);
    }

    /**
     * Builds the pages first, then the tab entities, then wires the adapter and listeners; both
     * sides get two entries in the same order, so tab 0 maps to SendFragment and tab 1 to
     * DevelopFragment.
     */
    private void initData() {
        viewPager = findViewById(R.id.content_layout);
        fragments.add(new SendFragment());
        fragments.add(new DevelopFragment());
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());

        tabLayout = findViewById(R.id.tab_layout);
        tabIconsSelected.add(R.drawable.ic_tab_send_selected);
        tabIconsSelected.add(R.drawable.ic_tab_export_selected);

        tabIcons.add(R.drawable.ic_tab_send);
        tabIcons.add(R.drawable.ic_tab_export);
        tabTitles.add("找辅助");
        tabTitles.add("写辅助");
        for (int i = 0; i < tabTitles.size(); i++) {
            // Captured as a final copy so each anonymous entity keeps its own index; for example
            // the entity built with i = 1 returns the title 写辅助 and the two export icons.
            final int position = i;
            tabEntities.add(new CustomTabEntity() {
                @Override
                public int getTabSelectedIcon() {
                    return tabIconsSelected.get(position);
                }

                @Override
                public String getTabTitle() {
                    return tabTitles.get(position);
                }

                @Override
                public int getTabUnselectedIcon() {
                    return tabIcons.get(position);
                }
            });
        }
        // The cast succeeds because tabEntities is created as an ArrayList.
        tabLayout.setTabData((ArrayList<CustomTabEntity>) tabEntities);
        viewPager.setAdapter(adapter);
        initTabListeners();
    }


    /**
     * Acts only when a user is logged in; when logged out the icon keeps whatever it was last set
     * to. A developer account just refreshes the icon from cached data. Otherwise the stored token
     * is sent to the user-info endpoint and, when the reply arrives, its user replaces the stored
     * one through login before the icon is updated.
     */
    private void refreshUserState() {
        if (UserManager.getUserManager().isLogin()) {
            Params params = new Params();
            params.put("token", UserManager.getUserManager().getUserDao().getToken());
            if (UserManager.getUserManager().getUserDao().isDev()) {
                updateVipIcon();
            } else {
                ApiClient.getInstance().fetchUserInfo(ApiUrls.userInfoUrl, params, new ResultCallback<Result<UserDao>>() {
                    @Override
                    public void onData(Result<UserDao> data) {
                        UserManager.getUserManager().login(data.getData());
                        updateVipIcon();
                    }
                });
            }

        }
    }

    /**
     * Picks one of five outcomes. Logged out: the login dialog. Non-VIP developer: a dialog
     * offering the purchase page, cancel or logout. Non-VIP other user: VipBuyActivity. VIP
     * developer: a thank-you dialog. VIP member: the VIP name and expiry date. Both VIP dialogs
     * also offer logout.
     */
    private void showVipDialog() {
        if (UserManager.getUserManager().isLogin()) {
            UserDao userDao = UserManager.getUserManager().getUserDao();
            if (!UserManager.getUserManager().isVip()) {
                //显示非会员对话框
                if (userDao.isDev()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("尊敬的" + userDao.getName() + " 开发者")
                            .setIcon(R.drawable.ic_vip_2)
                            .setMessage("您尚未开通Vip\n " +
                                    "很遗憾以下权益将无法享受~\n " +
                                    "打包独立App\n" +
                                    "跳过广告\n" +
                                    "免费开通Vip教学课程\n")
                            .setNegativeButton("去开通",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Opens the VIP purchase page in a browser through the
                                            // Browser helper.
                                            Browser.open("http://shop.example/list/vip");
                                        }
                                    }).setPositiveButton("取消", null).setNeutralButton("退出登录", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            logout();
                        }
                    });
                    builder.show();
                } else {
                    // A logged-in user who is neither VIP nor developer goes straight to the
                    // purchase screen instead of a dialog.
                    Intent intent = new Intent(HomeActivity.this, VipBuyActivity.class);
                    startActivity(intent);

                }

            } else {
                //显示vip对话框
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                if (userDao.isDev()) {
                    builder.setTitle("尊贵的'" + userDao.getName() + "'开发者")
                            .setIcon(R.drawable.ic_vip_4)
                            .setMessage("您作为节点精灵的第一批支持者,我们将会全心为您服务！\n\n" +
                                    "您的权益如下:\n " +
                                    "打包独立App,跳过广告,免费开通Vip教学课程,等...更多权益将会永久伴随\n " +
                                    "节点精灵团队感谢您的支持！")
                            .setNegativeButton("确定",
                                    null).setNeutralButton("退出登录", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            logout();
                        }
                    });
                } else {
                    builder.setTitle("尊贵的" + userDao.getVipName() + "会员")
                            .setIcon(R.drawable.ic_vip_4)
                            .setMessage("有限期至:" + userDao.getVip_expired())
                            .setNegativeButton("确定",
                                    null).setNeutralButton("退出登录", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Performs the same steps as logout(): clears the stored user, resets
                            // the icon to the non-VIP drawable and shows a toast.
                            UserManager.getUserManager().loginOut();
                            MenuItem menuItem = toolbar.getMenu().findItem(R.id.menu_setting);
                            menuItem.setIcon(R.drawable.ic_vip_2);
                            Toast.makeText(HomeActivity.this, "退出登录", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                builder.create().show();
            }

        } else {
            // A static listener on VcodeDialog. When it fires, the icon is refreshed and this
            // method runs again, so after a successful login the user sees their status dialog and
            // while still logged out the login dialog opens again. The static field keeps a
            // reference to this activity until it is replaced.
            VcodeDialog.dismissListener = new VcodeDialog.DismissListener() {
                @Override
                public void onDismiss() {
                    updateVipIcon();
                    showVipDialog();
                }
            };
            LoginDialog loginDialog = new LoginDialog(this);
            loginDialog.show();
        }

    }

    /**
     * Chooses among three icons: ic_vip_1 for a VIP developer, ic_vip_4 for another VIP, ic_vip_2
     * for everyone else, including logged-out users. It depends on the toolbar menu inflated in
     * onCreate.
     */
    public void updateVipIcon() {
        MenuItem menuItem = toolbar.getMenu().findItem(R.id.menu_setting);
        if (UserManager.getUserManager().isVip()) {
            if (UserManager.getUserManager().getUserDao().isDev()) {
                menuItem.setIcon(R.drawable.ic_vip_1);
            } else {
                menuItem.setIcon(R.drawable.ic_vip_4);
            }
        } else {
            menuItem.setIcon(R.drawable.ic_vip_2);
        }

    }

    /**
     * Clears the user in UserManager and shows the non-VIP icon at once, without waiting for a
     * resume.
     */
    public void logout() {
        UserManager.getUserManager().loginOut();
        MenuItem menuItem = toolbar.getMenu().findItem(R.id.menu_setting);
        menuItem.setIcon(R.drawable.ic_vip_2);
        Toast.makeText(HomeActivity.this, "退出登陆", Toast.LENGTH_SHORT).show();
    }

}
