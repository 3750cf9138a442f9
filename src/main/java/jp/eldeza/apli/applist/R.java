package jp.eldeza.apli.applist;

public final class R {

  private R() {
  }

  public static final class color {

    public static int black = 0x7f050021; // color black

    public static int white = 0x7f050301; // color white

    private color() {
    }
  }

  public static final class drawable {

    public static int ic_launcher_background = 0x7f07008b; // drawable ic_launcher_background

    public static int ic_launcher_foreground = 0x7f07008c; // drawable ic_launcher_foreground

    private drawable() {
    }
  }

  public static final class id {

    public static int TextView01 = 0x7f08000e; // id TextView01

    public static int webview = 0x7f0801e6; // id webview

    private id() {
    }
  }

  public static final class layout {

    public static int activity_main = 0x7f0b001c; // layout activity_main

    public static int content_main = 0x7f0b001d; // layout content_main

    public static int listview = 0x7f0b002e; // layout listview

    public static int main = 0x7f0b0034; // layout main

    private layout() {
    }
  }

  public static final class mipmap {

    public static int ic_launcher = 0x7f0d0000; // mipmap ic_launcher

    public static int ic_launcher_foreground = 0x7f0d0001; // mipmap ic_launcher_foreground

    public static int ic_launcher_round = 0x7f0d0002; // mipmap ic_launcher_round

    private mipmap() {
    }
  }

  public static final class string {

    public static int app_name = 0x7f0f001c; // string app_name

    private string() {
    }
  }

  public static final class style {

    public static int Base_Theme_AppList = 0x7f100059; // style Base.Theme.AppList

    public static int Theme_AppList = 0x7f100222; // style Theme.AppList

    private style() {
    }
  }

  public static final class xml {

    public static int backup_rules = 0x7f120000; // xml backup_rules

    public static int data_extraction_rules = 0x7f120001; // xml data_extraction_rules

    private xml() {
    }
  }
}
