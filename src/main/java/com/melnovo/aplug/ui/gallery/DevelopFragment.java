/*
 * Developer tab. It lists local scripts newest first and greets a logged-in developer. Its buttons
 * open the website, the video page, the tool list or the developer account controls. The developer
 * button shows an account dialog whose wording and actions depend on VIP status. When no developer
 * is logged in, it shows a DevLoginDialog instead, and dismissing that dialog calls refreshDevInfo
 * so the greeting appears after a login.
 */
package com.melnovo.aplug.ui.gallery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnovo.aplug.Browser;
import com.melnovo.aplug.HomeActivity;
import com.melnovo.aplug.R;
import com.melnovo.aplug.ToolAppsActivity;
import com.melnovo.aplug.dialog.DevLoginDialog;
import com.melnovo.aplug.user.UserManager;
import com.melnovo.http.dao.UserDao;
import com.melnovo.server.ScriptFiles;

import java.io.File;
import java.io.FileFilter;

public class DevelopFragment extends Fragment implements View.OnClickListener {

    private RecyclerView recyclerView;
    private View toolsButton;
    private View websiteButton;
    private View videosButton;
    private View devButton;
    private TextView welcomeText;

    /**
     * Returns the non-zip entries of the scripts directory, or an empty array when the directory
     * does not exist.
     */
    public static File[] loadScripts() {
        if (ScriptFiles.scriptsDir.exists()) {
            File[] files = ScriptFiles.scriptsDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    // The check is case-sensitive, so names ending in ".ZIP" are kept.
                    // Subdirectories also pass the filter.
                    return !pathname.getName().endsWith(".zip");
                }
            });
            // newest first
            for (int i = 0; i < files.length; i++) {
                for (int j = i + 1; j < files.length; j++) {
                    if (files[i].lastModified() < files[j].lastModified()) {
                        File temp = files[j];
                        files[j] = files[i];
                        files[i] = temp;
                    }
                }
            }
            return files;
        } else {
            return new File[0];
        }
    }

    /**
     * Changes the greeting only for a logged-in developer, so otherwise the text keeps what it
     * showed before. For a VIP developer it casts the host to HomeActivity, so the fragment must
     * be hosted there.
     */
    public void refreshDevInfo() {
        if (UserManager.getUserManager().isLogin() && UserManager.getUserManager().getUserDao().isDev()) {
            welcomeText.setText(UserManager.getUserManager().getUserDao().getName() + " 开发者您好~");
            if (UserManager.getUserManager().isVip()) {
                ((HomeActivity) getActivity()).updateVipIcon();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.websiteButton:
                Browser.open("http://www.scripthub.example/");
                break;
            case R.id.videosButton:
                Browser.open("http://www.scripthub.example/#/vides");
                break;
            case R.id.toolsButton:
                startActivity(new Intent(getActivity(), ToolAppsActivity.class));
                break;
            case R.id.devButton:
                // Uses the same developer test as refreshDevInfo, so a logged-in user who is not a
                // developer also gets the login dialog.
                if (UserManager.getUserManager().isLogin() && UserManager.getUserManager().getUserDao().isDev()) {
                    UserDao user = UserManager.getUserManager().getUserDao();
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    if (UserManager.getUserManager().isVip()) {
                        // VIP developers get a benefits message with an OK button and a neutral
                        // button that logs out through HomeActivity. Everyone else gets a message
                        // whose negative button opens an external page in the browser.
                        builder.setTitle("尊贵的'" + user.getName() + "'开发者")
                                .setIcon(R.drawable.ic_vip)
                                .setMessage("您作为脚本助手的第一批支持者,我们将会全心为您服务！\n\n您的权益如下:\n 打包独立App,跳过广告,免费开通Vip教学课程,等...更多权益将会永久伴随\n 脚本助手团队感谢您的支持！")
                                .setNegativeButton("确定", null)
                                .setNeutralButton("退出登录", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        ((HomeActivity) getActivity()).logout();
                                    }
                                });
                    } else {
                        builder.setTitle("尊敬的" + user.getName() + " 开发者")
                                .setIcon(R.drawable.ic_icon)
                                .setMessage("您尚未开通Vip\n 很遗憾以下权益将无法享受~\n 打包独立App\n跳过广告\n免费开通Vip教学课程\n")
                                .setNegativeButton("去开通", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Browser.open("http://www.cardshop.example/list/example");
                                    }
                                })
                                .setPositiveButton("取消", null);
                    }
                    builder.create().show();
                } else {
                    DevLoginDialog dialog = new DevLoginDialog(getActivity());
                    // Runs on any dismissal, after a login or a back press. refreshDevInfo itself
                    // checks whether a developer is now logged in.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            refreshDevInfo();
                        }
                    });
                    dialog.show();
                }
                break;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GalleryViewModel galleryViewModel = ViewModelProviders.of(this).get(GalleryViewModel.class);
        View root = inflater.inflate(R.layout.fragment_develop, container, false);
        recyclerView = root.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // The script list is read once here. Files added later appear only when the view is
        // created again.
        ScriptsAdapter adapter = new ScriptsAdapter(getContext(), loadScripts());
        recyclerView.setAdapter(adapter);
        websiteButton = root.findViewById(R.id.websiteButton);
        videosButton = root.findViewById(R.id.videosButton);
        toolsButton = root.findViewById(R.id.toolsButton);
        devButton = root.findViewById(R.id.devButton);
        welcomeText = root.findViewById(R.id.welcomeTxt);
        websiteButton.setOnClickListener(this);
        videosButton.setOnClickListener(this);
        toolsButton.setOnClickListener(this);
        devButton.setOnClickListener(this);
        // Called here so that a developer who is already logged in sees the greeting straight
        // away.
        refreshDevInfo();

        return root;
    }
}
