package app.res;

/** Names the code uses for its animations; the anim files are named in snake_case (aapt allows only [a-z0-9_]). */
public final class AnimRes {
    public static final int enter = R.anim.enter;
    public static final int fragmentEnter = R.anim.fragment_enter;
    public static final int fragmentPopExit = R.anim.fragment_pop_exit;
    public static final int fragment_enter = R.anim.fragment_enter;
    public static final int fragment_exit = R.anim.fragment_exit;
    public static final int popExit = R.anim.pop_exit;

    private AnimRes() {}
}
