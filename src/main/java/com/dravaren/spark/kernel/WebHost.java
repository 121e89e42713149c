/*
 * Hosts a WebView inside an untitled, non-cancelable dialog and drives it from the calling thread.
 * Each public method posts a Runnable to the activity's UI thread and blocks until that Runnable
 * signals back, so a call returns only after the WebView has acted. Page events flow the other
 * way, from the WebViewClient into native callbacks. Each load sets m_RootUrl, the prefix that
 * decides which page events are reported, and m_IsLoading tracks a load from loadUrl or
 * loadHtmlString until it finishes or fails.
 */
package com.dravaren.spark.kernel;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebHost {
  /**
   * Returns only after the UI thread has created the WebView and shown the dialog, so every other
   * method can use m_WebView at once.
   */
  public WebHost(Activity Activity) {
    m_Activity = Activity;
    m_IsLoading = false;
    m_RootUrl = "";
    m_Dialog = null;

    WebViewClient client = new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String Url) {

        // Cancel the load unless the native side accepts the URL
        if(!shouldLoadUrl(WebHost.this, Url))
          return true;

        return false;
      }

      @Override
      public void onPageStarted(WebView view, String Url, Bitmap Favicon) {
        super.onPageStarted(view, Url, Favicon);
        // Only pages whose URL begins with m_RootUrl are reported. For a root of abc/, abc/page is
        // reported and xyz is not. After loadHtmlString the root is empty, so every page matches.
        if(Url.startsWith(m_RootUrl))
          onLoadStart(WebHost.this);
      }

      @Override
      public void onPageFinished(WebView view, String Url) {
        super.onPageFinished(view, Url);
        if(Url.startsWith(m_RootUrl)) {
          // m_IsLoading is set when a load starts and cleared here and on error.
          m_IsLoading = false;
          onLoadFinish(WebHost.this);
        }
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        if(failingUrl.startsWith(m_RootUrl)) {
          m_IsLoading = false;
          onLoadError(WebHost.this, description);
        }
      }
    };

    Runnable Runnable = new Runnable() {
      @Override
      public void run() {
        m_WebView = new WebView(m_Activity);
        m_WebView.setWebViewClient(client);

        // The dialog uses the WebHost style and has no title. setCancelable(false) keeps the back
        // key from closing it, so only dismiss() removes it.
        m_Dialog = new Dialog(m_Activity, R.style.WebHost);
        m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        m_Dialog.setContentView(m_WebView);
        m_Dialog.setCancelable(false);
        m_Dialog.show();

        synchronized (this) {
          notify();
        }
      }
    };

    // The caller holds this Runnable's monitor from before posting until wait() releases it. The
    // UI thread's synchronized notify therefore cannot run before the caller is waiting, so the
    // signal is not missed.
    synchronized (Runnable) {
      m_Activity.runOnUiThread(Runnable);
      try { Runnable.wait(); } catch (InterruptedException e) {}
    }

  }

  public void dismiss() {
    Runnable Runnable = new Runnable() {
      @Override
      public void run() {

        // The dialog is closed first, then the WebView is stopped and destroyed. Both fields end
        // null, so no other method that touches them may be called afterwards.
        m_Dialog.dismiss();
        m_Dialog = null;

        m_WebView.stopLoading();
        m_WebView.freeMemory();
        m_WebView.destroy();
        m_WebView = null;

        synchronized (this) {
          notify();
        }
      }
    };

    synchronized (Runnable) {
      m_Activity.runOnUiThread(Runnable);
      try { Runnable.wait(); } catch (InterruptedException e) {}
    }
  }

  public void loadUrl(String Url) {
    final String uri = Url;
    Runnable Runnable = new Runnable() {
      @Override
      public void run() {
        // The same string is stored as the root and then loaded, so this load's callback URLs
        // start with it.
        String EncodedUri = Uri.parse(uri).toString();

        // Stops any earlier load, then records the new root and marks the host as loading before
        // the new load begins.
        m_WebView.stopLoading();
        m_RootUrl = EncodedUri;
        m_IsLoading = true;
        m_WebView.loadUrl(EncodedUri);

        synchronized (this) {
          notify();
        }
      }
    };

    synchronized (Runnable) {
      m_Activity.runOnUiThread(Runnable);
      try { Runnable.wait(); } catch (InterruptedException e) {}
    }
  }

  public void loadHtmlString(String Html, String BaseUrl) {
    final String html = Html;
    final String baseUri = BaseUrl;
    Runnable Runnable = new Runnable() {
      @Override
      public void run() {
        m_WebView.stopLoading();
        // Any string starts with the empty string, so an empty root makes every callback URL pass
        // the prefix test.
        m_RootUrl = "";
        m_IsLoading = true;
        
        // The MIME type is text/html, and the encoding and history URL are left null.
        if (baseUri == null)
          m_WebView.loadDataWithBaseURL(null, html, "text/html", null, null);
        else
          m_WebView.loadDataWithBaseURL(baseUri, html, "text/html", null, null);

        synchronized (this) {
          notify();
        }
      }
    };

    synchronized (Runnable) {
      m_Activity.runOnUiThread(Runnable);
      try { Runnable.wait(); } catch (InterruptedException e) {}
    }
  }

  /**
   * Reads dialog state directly on the calling thread. It returns false after dismiss(), when
   * m_Dialog is null.
   */
  public boolean isVisible() {
    // Showing, and not hidden through setVisible(false).
    return m_Dialog != null && m_Dialog.isShowing() && m_Dialog.getWindow().getDecorView().getVisibility() == View.VISIBLE;
  }

  public void setVisible(boolean Value) {
    final boolean visible = Value;
    Runnable Runnable = new Runnable() {
      @Override
      public void run() {
        // hide() keeps the dialog and its WebView; show() brings the same window back.
        if (visible)
          m_Dialog.show();
        else
          m_Dialog.hide();
        synchronized (this) {
          notify();
        }
      }
    };

    synchronized (Runnable) {
      m_Activity.runOnUiThread(Runnable);
      try { Runnable.wait(); } catch (InterruptedException e) {}
    }
  }

  /**
   * Set by loadUrl and loadHtmlString, and cleared when a page under the root finishes or fails.
   * stop() does not clear it.
   */
  public boolean isLoading() {
    return m_IsLoading;
  }

  public void stop() {
    Runnable Runnable = new Runnable() {
      @Override
      public void run() {
        m_WebView.stopLoading();
        synchronized (this) {
          notify();
        }
      }
    };

    synchronized (Runnable) {
      m_Activity.runOnUiThread(Runnable);
      try { Runnable.wait(); } catch (InterruptedException e) {}
    }
  }

  public void reload() {
    Runnable Runnable = new Runnable() {
      @Override
      public void run() {
        m_WebView.reload();
        synchronized (this) {
          notify();
        }
      }
    };

    synchronized (Runnable) {
      m_Activity.runOnUiThread(Runnable);
      try { Runnable.wait(); } catch (InterruptedException e) {}
    }
  }

  public boolean canGoBack() {
    // The Runnable cannot assign a captured local, so it writes into this holder. It sets value
    // before notify, and the caller reads it after wait returns.
    final ValueHolder<Boolean> result = new ValueHolder<>();

    Runnable Runnable = new Runnable() {
      @Override
      public void run() {
        result.value = m_WebView.canGoBack();
        synchronized (this) {
          notify();
        }
      }
    };

    synchronized (Runnable) {
      m_Activity.runOnUiThread(Runnable);
      try { Runnable.wait(); } catch (InterruptedException e) {}
    }

    return result.value;
  }


  public boolean canGoForward() {
    final ValueHolder<Boolean> result = new ValueHolder<>();

    Runnable Runnable = new Runnable() {
      @Override
      public void run() {
        result.value = m_WebView.canGoForward();
        synchronized (this) {
          notify();
        }
      }
    };

    synchronized (Runnable) {
      m_Activity.runOnUiThread(Runnable);
      try { Runnable.wait(); } catch (InterruptedException e) {}
    }

    return result.value;
  }


  public void goBack() {
    Runnable Runnable = new Runnable() {
      @Override
      public void run() {
        m_WebView.goBack();
        synchronized (this) {
          notify();
        }
      }
    };

    synchronized (Runnable) {
      m_Activity.runOnUiThread(Runnable);
      try { Runnable.wait(); } catch (InterruptedException e) {}
    }
  }

  public void goForward() {
    Runnable Runnable = new Runnable() {
      @Override
      public void run() {
        m_WebView.goForward();
        synchronized (this) {
          notify();
        }
      }
    };

    synchronized (Runnable) {
      m_Activity.runOnUiThread(Runnable);
      try { Runnable.wait(); } catch (InterruptedException e) {}
    }
  }

  /**
   * The WebViewClient calls these on the UI thread, passing this host. The boolean from
   * shouldLoadUrl decides whether a navigation proceeds.
   */
  private native boolean shouldLoadUrl(WebHost Host, String Url);
  private native void onLoadStart(WebHost Host);
  private native void onLoadFinish(WebHost Host);
  private native void onLoadError(WebHost Host, String Error);

  private static class ValueHolder<T> { T value; }

  private final Activity m_Activity;
  private Dialog m_Dialog = null;
  private WebView m_WebView;
  private boolean m_IsLoading;
  /**
   * Prefix used to filter page callbacks; it is empty while HTML content from loadHtmlString is
   * shown.
   */
  private String m_RootUrl;

}
