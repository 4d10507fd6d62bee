package com.brirofen.mclauncher;

public final class R {
  private R() {}

  public static final class layout {
    private layout() {}
    public static int activity_main = 2131427357;
    public static int activity_log_console = 2131427356;
    public static int dialog_profile_editor = 2131427376;
  }

  public static final class id {
    private id() {}
    public static int txtAccountStatus = 2131231228;
    public static int txtAccountUuid = 2131231229;
    public static int btnLogin = 2131230832;
    public static int btnEditProfile = 2131230830;
    public static int btnTestToken = 2131230837;
    public static int btnLogout = 2131230833;
    public static int txtRuntimeStatus = 2131231234;
    public static int txtProgressLabel = 2131231233;
    public static int progressBar = 2131231102;
    public static int txtProfileSummary = 2131231232;
    public static int txtLogFilePath = 2131231230;
    public static int btnPrepareFiles = 2131230835;
    public static int btnCancelTask = 2131230826;
    public static int btnLaunch = 2131230831;
    public static int btnStopProcess = 2131230836;
    public static int btnDownloadJava21 = 2131230829;
    public static int btnOpenLogs = 2131230834;
    public static int txtLogs = 2131231231;
    public static int scrollLogs = 2131231124;
    public static int edtProfileName = 2131230917;
    public static int edtServerHost = 2131230918;
    public static int edtServerPort = 2131230919;
    public static int edtMaxRamMb = 2131230916;
    public static int spnRenderer = 2131231159;
    public static int chkAutoJoin = 2131230853;
    public static int edtExtraJvmArgs = 2131230915;
    public static int chkAutoScroll = 2131230854;
    public static int btnCopyLogs = 2131230828;
    public static int btnClearLogs = 2131230827;
  }

  public static final class color {
    private color() {}
    public static int bg_primary = 2131034149;
    public static int bg_card = 2131034148;
    public static int border_subtle = 2131034151;
    public static int accent_green = 2131034138;
    public static int accent_cyan = 2131034137;
    public static int accent_red = 2131034141;
    public static int text_primary = 2131034894;
    public static int text_secondary = 2131034895;
    public static int bg_terminal = 2131034150;
  }

  public static final class string {
    private string() {}
    public static int app_name = 2131689500;
    public static int title_log_console = 2131689643;
  }

  public static final class style {
    private style() {}
    public static int Theme_PrizmarinLauncher = 2131755636;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131558400;
  }

  public static final class xml {
    private xml() {}
    public static int network_security_config = 2131886081;
  }
}
