/*
 * Downloads an image by URL into a layout that first shows a progress bar, then decodes it as an
 * animated GIF through Movie or as a still Bitmap and draws it in an inner view that supports
 * dragging, pinch zoom and a tap-count zoom. Download results come back through doMsg: progress
 * updates the bar, failures replace the content with a tappable error text, and finished bytes go
 * to displayImage. If the bytes look like an HTML page, an image path is pulled out of the page,
 * either by string search or by running the page's script in a hidden WebView, and the download
 * starts again with that path. The inner GIFView runs a thread that requests a redraw about every
 * 33 ms and also resolves the tap count once taps stop for 400 ms. Scale, offsets and bounds are
 * fields shared by the touch handlers, the drawing code and that thread.
 */
package viewer.forum.komica;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

public class MyImageView extends RelativeLayout implements Msger.MsgerCallBack {

    private ScaleGestureDetector detector;

    private String url = null;
    private Context context;

    private Bitmap bm;
    private Movie mv;
    private int dur;// GIF总时长
    private GIFView gifView;
    /**
     * Set only when a .gif URL decodes to a Movie with nonzero width; when false the Bitmap path
     * is used for both decoding and drawing.
     */
    private boolean isAnimated;
    private byte[] imgData;
    private int iw, ih;// 图片原始宽高
    private int w, h;// View绘图区域的宽高
    /**
     * Holds the whole downloaded payload as text when checkIsHtml finds markup; getRealPath reads
     * it and recycle clears it.
     */
    private String data;

    /**
     * Canvas scale used by onDraw; the value 1 is what displayImage takes as the cue to fit the
     * image to the screen. Pinch zoom clamps it to 0.1..5, while doMultiTouchEvent changes it
     * without a clamp.
     */
    private float scale = 1f;
    private float lastX, lastY;// 最後x,y坐标
    /**
     * Applied after canvas.scale in onDraw, so they are in image units; checkBound keeps each one
     * between minus its max and 0.
     */
    private float ptX, ptY;// 图片往X,Y方向位移
    /**
     * From calcMaxPt: how far the scaled image reaches past the view, divided back by scale.
     */
    private float maxPtx, maxPty;// 图片最大超出边框像素

    private ProgressBar pb;
    private Msger msg;

    /**
     * Registered on the hidden WebView as testobj so the rewritten page script can call testFunc;
     * it extracts the path from the text it receives, switches url to the full address and
     * restarts the download, or reports an error when no path is found.
     */
    private Object jsEval = new Object() {
        @JavascriptInterface
        public void testFunc(String result) {
            String realFile = extractUrl(result);
            if (realFile == null) {
                msg.run(Downloader.DOWNLOAD_EXCEPTION, "無法取得圖片位址");
                return;
            }
            // The extracted text is treated as a path on the SpecialBoard.keyword[4] host, so
            // scheme and host are prefixed.
            realFile = "http://" + SpecialBoard.keyword[4] + realFile;
            System.out.println(url);
            // Called with the old page url, before url is replaced by the image address.
            CacheManager.deleteCache(url, null);
            url = realFile;
            // The same address is passed twice, as in the constructor; the result returns through
            // msg to doMsg.
            Downloader.startDownloadImg(msg, realFile, realFile);
        }
    };

    /* 多点触控缩放功能 */
    private ScaleGestureDetector.SimpleOnScaleGestureListener multiTouchHandle = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Multiplies in the gesture factor, then clamps: scale 4 with factor 1.5 gives 6,
            // clamped to 5; bounds are recomputed for the new size.
            scale *= detector.getScaleFactor();
            scale = Math.max(0.1f, Math.min(scale, 5f));
            calcMaxPt();
            return true;
        }
    };

    /* 双击缩放功能 */
    private long lastTouched = 0;
    /**
     * Lifts counted in the current burst; read and reset by the GIFView thread.
     */
    private int totalTouchedCount = 0;

    /**
     * The layout is inflated before the download starts so pb exists when progress messages
     * arrive; context must be an Activity because inflateView casts it.
     */
    public MyImageView(Context context, String url) {
        super(context);
        this.url = url;
        this.context = context;
        msg = new Msger(this);
        inflateView();
        Downloader.startDownloadImg(msg, url, url);
        detector = new ScaleGestureDetector(context, multiTouchHandle);
    }

    private void inflateView() {
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        // Inflates into this layout itself; the bar stays indeterminate until the first progress
        // message.
        View row = inflater.inflate(R.layout.myimgview, this);
        pb = ((ProgressBar) row.findViewById(R.id.pb_image));
        pb.setIndeterminate(true);
        pb.setMax(100);
        pb.setProgress(0);
    }

    /**
     * Receives download callbacks through Msger; displayImage also calls it directly to show its
     * own errors.
     */
    @Override
    public void doMsg(int msgCode, Object value) {
        switch (msgCode) {
        case Downloader.DOWNLOAD_EXCEPTION: // 錯誤
        case Downloader.DOWNLOAD_NOTFOUND:
            removeAllViews();
            TextView tv = new TextView(context);
            tv.setTextSize(24f);
            // This local shadows the msg field within this case.
            String msg = value.toString();
            if (msg == null) {
                msg = "";
            }
            tv.setText("讀取圖片時發生錯誤!\n" + msg + "\n按此嘗試以其他應用開啟圖檔");
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks another app to open the file in FilePathHelper.cachedir named by the
                    // hex hash code of the current url, e.g. a hash of 255 gives the name ff.
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(
                            Uri.fromFile(new File(FilePathHelper.cachedir, Integer.toHexString(url.hashCode()))),
                            "image/*");
                    getContext().startActivity(intent);
                }
            });
            addView(tv);
            break;
        case Downloader.DOWNLOAD_DOWNLOADED: // 圖片資料下載完成
            imgData = (byte[]) value;
            displayImage();
            break;
        // Progress code: value is a Float cast to int for a bar whose max is 100.
        case 904: // 下載進度
            pb.setIndeterminate(false);
            float progress = (Float) value;
            pb.setProgress((int) progress);
            break;
        }
    }

    /**
     * Decodes imgData unless both mv and bm are already set, fits scale, and replaces the children
     * with a new GIFView; isDrawing calls it again to redisplay. Any Exception or OutOfMemoryError
     * is turned into an error message through doMsg.
     */
    private void displayImage() {
        try {
            // 判断是否decode过图片
            if (mv == null || bm == null) {
                // 判断是html还是正常图片
                if (checkIsHtml()) {
                    getRealPath();
                    return;
                }
                // decode图片填充原始宽高
                if (url.contains(".gif")) {
                    mv = Movie.decodeByteArray(imgData, 0, imgData.length);
                    dur = mv.duration();
                    iw = mv.width();
                    ih = mv.height();
                    isAnimated = iw != 0;
                }
                if (!isAnimated) {
                    bm = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
                    iw = bm.getWidth();
                    ih = bm.getHeight();
                }
            }
            // 如果图片宽高大于最大值则不处理
            if (iw > 4096 || ih > 4096) {
                recycle();
                throw new Exception("圖片過大,無法處理");
            }
            // 以适合屏幕宽高的比例填充屏幕
            if (scale == 1f) {
                if (AppEntry.screenW < iw) {
                    scale = (float) AppEntry.screenW / (float) iw;
                } else if (AppEntry.screenH < ih) {
                    scale = (float) AppEntry.screenH / (float) ih;
                }
            } else {
                // 如果旋转屏幕则需要重新计算最大移动值
                calcMaxPt();
            }

            if (gifView != null) {
                gifView.destroy();
            }
            removeAllViews();
            gifView = new GIFView(context);
            addView(gifView);
            // Right after addView the view may not be laid out yet and these can read 0;
            // GIFView.onSizeChanged sets w and h once it is measured.
            w = gifView.getWidth();
            h = gifView.getMeasuredHeight();
        } catch (Exception e) {
            doMsg(Downloader.DOWNLOAD_EXCEPTION, e);
        } catch (OutOfMemoryError e) {
            doMsg(Downloader.DOWNLOAD_EXCEPTION, new OutOfMemoryError("沒有足夠的記憶體處理此圖檔!"));
        }
    }

    /**
     * Checks only the first 96 bytes, or fewer if the data is shorter; on a match the whole
     * payload is kept in data for getRealPath.
     */
    private boolean checkIsHtml() throws IOException {
        String teststr = new String(imgData, 0, Math.min(96, imgData.length));
        if (teststr.contains("htm") || teststr.contains("script")) {
            data = new String(imgData);
        }
        return teststr.contains("htm") || teststr.contains("script");
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void getRealPath() {
        String html = data;
        if (!extractHTML(html)) {
            pb.setIndeterminate(true);
            WebView wv = new WebView(context);
            wv.setVisibility(View.GONE);
            wv.addJavascriptInterface(jsEval, "testobj");
            wv.getSettings().setJavaScriptEnabled(true);
            // Base URL on the keyword[4] host so relative references in the page resolve against
            // it.
            wv.loadDataWithBaseURL("http://" + SpecialBoard.keyword[4] + "/",
                    html.replace(SpecialBoard.keyword[2], SpecialBoard.keyword[7].replace("'\"", "testobj.testFunc")),
                    null, "utf-8", null);

        }
    }

    /**
     * Returns false when no path is found; on success points url at the image and restarts the
     * download, so doMsg later receives the new bytes.
     */
    private boolean extractHTML(String result) {
        String realFile = extractUrl(result);
        if (realFile == null) {
            return false;
        }
        realFile = "http://" + SpecialBoard.keyword[4] + realFile;
        url = realFile;
        Downloader.startDownloadImg(msg, realFile, realFile);
        return true;
    }

    /**
     * Takes the text from the first keyword[0] match, inclusive, up to the next keyword[1] after
     * it, exclusive; a missing marker gives index -1, substring throws, and null is returned.
     */
    private String extractUrl(String result) {
        String realFile = null;
        try {
            int pathStart = result.indexOf(SpecialBoard.keyword[0]);
            int pathEnd = result.indexOf(SpecialBoard.keyword[1], pathStart);
            realFile = result.substring(pathStart, pathEnd);
        } catch (Exception e) {

        }
        return realFile;
    }

    /**
     * Frees the Bitmap, drops the Movie and HTML text, and stops the GIFView thread, which then
     * recycles its own frame bitmap.
     */
    public void recycle() {
        if (bm != null) {
            bm.recycle();
            bm = null;
        }
        if (mv != null) {
            mv = null;
        }
        data = null;
        if (gifView != null) {
            gifView.destroy();
        }
    }

    public String getUrl() {
        return url;
    }

    /**
     * True rebuilds the view through displayImage and false removes it; nothing happens before a
     * Movie or Bitmap has been decoded.
     */
    public void isDrawing(boolean value) {
        if (bm != null || mv != null) {
            if (value) {
                displayImage();
            } else {
                removeAllViews();
            }
        }
    }

    /**
     * Example: iw 2000, scale 0.5 and w 800 give (1000 - 800) / 0.5 = 400; an image smaller than
     * the view gives a negative value, clamped to 0.
     */
    private void calcMaxPt() {
        maxPtx = (iw * scale - w) / scale;
        if (maxPtx < 0) {// 如图片尺寸小于View尺寸
            maxPtx = 0;
        }
        maxPty = (ih * scale - h) / scale;
        if (maxPty < 0) {
            maxPty = 0;
        }
    }

    /**
     * 检查图片位置，是否超出边界，超出则移回边界内
     * 
     * @return boolean true图片在边界内
     *         <p/>
     *         false图片超出边界
     */
    private boolean checkBound() {
        // Computed before clamping, so it tells whether the position was already inside the
        // bounds.
        boolean eventHandled = !(ptX > 0 || ptY > 0 || ptY < -maxPty || ptX < -maxPtx);

        if (ptX > 0) {
            ptX = 0;
        }
        if (ptY > 0) {
            ptY = 0;
        }
        if (ptY < -maxPty) {
            ptY = -maxPty;
        }
        if (ptX < -maxPtx) {
            ptX = -maxPtx;
        }

        return eventHandled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getPointerCount() != 1) {// 多点触控缩放
            return detector.onTouchEvent(event);
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            lastX = x;
            lastY = y;
            break;
        case MotionEvent.ACTION_MOVE:
            ptX = x - lastX + ptX;
            ptY = y - lastY + ptY;
            lastX = x;
            lastY = y;
            break;
        case MotionEvent.ACTION_UP:
            totalTouchedCount++;
            lastTouched = System.currentTimeMillis();
            break;
        }
        return checkBound();
    }

    /**
     * Runs on the GIFView thread after a burst of lifts: 2 lifts zoom in by 1.5 and 3 or more zoom
     * out, e.g. scale 1 becomes 1.5 or about 0.667; the caller only passes counts above 1.
     */
    private void doMultiTouchEvent() {
        System.out.println(totalTouchedCount);
        switch (totalTouchedCount) {
        case 1:
            break;
        case 2:
            scale *= 1.5;
            break;
        default:
            scale /= 1.5;
        }
        calcMaxPt();
    }

    /**
     * Draws the current image with scale and offsets, and owns a thread that invalidates it about
     * every 33 ms until destroy is called.
     */
    private class GIFView extends View implements Runnable {
        private Bitmap tmpBmp;
        private Canvas tmpCanvas;
        private boolean isDraw = true;
        private int frame = 0;// 第几帧

        public GIFView(Context context) {
            super(context);
            if (isAnimated) {
                // Each Movie frame is drawn into this full-size bitmap, which onDraw then places
                // at the offsets.
                tmpBmp = Bitmap.createBitmap(iw, ih, Bitmap.Config.ARGB_8888);
                tmpCanvas = new Canvas(tmpBmp);
            }
            // The thread starts here, so displayImage destroys the previous GIFView before
            // creating a new one.
            new Thread(this).start();
        }

        public void destroy() {
            isDraw = false;
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            MyImageView.this.w = w;
            MyImageView.this.h = h;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            canvas.scale(scale, scale);
            if (isAnimated) {
                // Time advances 33 ms per draw, e.g. frame 30 gives 990 ms; past the duration the
                // counter resets to 0.
                int ms = frame++ * 33;
                mv.setTime(ms);
                mv.draw(tmpCanvas, 0, 0);
                if (ms > dur) {
                    frame = 0;
                }
                // Fills the view black before the frame bitmap is drawn over it.
                canvas.drawARGB(255, 0, 0, 0);
                canvas.drawBitmap(tmpBmp, ptX, ptY, null);
            } else {
                canvas.drawBitmap(bm, ptX, ptY, null);
            }
            canvas.restore();// 重置画布
        }

        @Override
        public void run() {
            while (isDraw) {
                postInvalidate();// 重绘
                try {
                    Thread.sleep(33);// GIF播放帧频
                } catch (InterruptedException e) {
                }
                // 多触控处理
                long touchInterval = System.currentTimeMillis() - lastTouched;
                // Once more than 400 ms have passed since the last lift, two or more lifts trigger
                // the zoom; the count is cleared either way.
                if (touchInterval > 400) {
                    if (totalTouchedCount > 1) {
                        System.out.println(touchInterval);
                        doMultiTouchEvent();
                    }// 避免例如点击4次的状况发生
                    totalTouchedCount = 0;
                    lastTouched = Long.MAX_VALUE;
                }
            }
            // The frame bitmap is freed on this thread after the loop ends.
            if (tmpBmp != null) {
                tmpBmp.recycle();
                tmpBmp = null;
            }
        }
    }
}
