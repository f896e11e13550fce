package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

/**
 * Stand-in for ShareSDK's Platform: not the real SDK, and nothing here reaches a network.
 * showUser and share report the outcome the host set with ShareSDK.setOutcome / setError for
 * this platform (onCancel by default). The listener is called on the calling thread, posted to
 * its looper when it has one.
 */
public class Platform {
    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;
    public static final int SHARE_IMAGE = 2;

    private final String name;
    private final PlatformDb db;
    private PlatformActionListener listener;
    private boolean ssoDisabled;

    Platform(String name) {
        this.name = name.intern();
        this.db = new PlatformDb(this.name);
    }

    public String getName() {
        return name;
    }

    public PlatformDb getDb() {
        return db;
    }

    public boolean isValid() {
        String token = db.getToken();
        return token != null && !"".equals(token);
    }

    public void removeAccount() {
        db.removeAccount();
    }

    /**
     * The removeCookie flag is ignored here, and only the in-memory account is cleared. ShareSDK's
     * removeAccount(true) also clears its stored authorization cookies.
     */
    public void removeAccount(boolean removeCookie) {
        db.removeAccount();
    }

    /**
     * The flag is stored but never read, so sign-in runs the same either way; in ShareSDK,
     * SSOSetting(true) turns off client-app authorization in favour of the web page.
     */
    public void SSOSetting(boolean disabled) {
        ssoDisabled = disabled;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void showUser(String account) {
        final ShareSDK.Outcome outcome = ShareSDK.outcomeOf(name);
        if (outcome != null && outcome.userId != null) {
            db.putAccount(outcome.userId, outcome.token, outcome.userName, outcome.userIcon);
        }
        report(ACTION_USER_INFOR, outcome);
    }

    public void share(ShareParams params) {
        report(ACTION_SHARE, ShareSDK.outcomeOf(name));
    }

    private void report(final int action, final ShareSDK.Outcome outcome) {
        final PlatformActionListener target = listener;
        if (target == null) {
            return;
        }
        Runnable call = new Runnable() {
            @Override
            public void run() {
                if (outcome != null && outcome.error != null) {
                    target.onError(Platform.this, action, outcome.error);
                } else if (outcome != null && outcome.userId != null) {
                    HashMap<String, Object> res = new HashMap<String, Object>();
                    res.put("id", outcome.userId);
                    res.put("nickname", outcome.userName);
                    res.put("icon", outcome.userIcon);
                    target.onComplete(Platform.this, action, res);
                } else {
                    target.onCancel(Platform.this, action);
                }
            }
        };
        Looper looper = Looper.myLooper();
        if (looper != null) {
            new Handler(looper).post(call);
        } else {
            call.run();
        }
    }

    /**
     * Stand-in for Platform.ShareParams: keeps what is to be shared.
     */
    public static class ShareParams {
        private String title;
        private String text;
        private int shareType;
        private String imagePath;

        public void setTitle(String title) {
            this.title = title;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setShareType(int shareType) {
            this.shareType = shareType;
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }
    }
}
