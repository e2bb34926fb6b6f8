package com.cocos.lib;

public final class R {
  private R() {}

  public static final class string {
    public static int done = 2131820677;
    public static int next = 2131820829;
    public static int search = 2131821007;
    public static int send = 2131821012;
    public static int tip_disable_safe_input_type = 2131821027;
    public static int go = 2131820684;
    public static int game_services_project_id = 2131820683;

    private string() {}
  }
}
