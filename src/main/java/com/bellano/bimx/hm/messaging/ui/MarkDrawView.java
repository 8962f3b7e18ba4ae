/*
 * Records freehand strokes over an image, draws them on screen and can burn them into a full-size
 * copy of that image saved as PNG. The caller sets a colour, feeds points with addPoint during a
 * gesture and calls endPath to commit the stroke; removeLast undoes the newest committed stroke
 * and clearAll drops all of them. onDraw paints committed strokes in their own colours and the
 * stroke in progress in the current colour. saveRenderedBitmap needs setImagePath first and scales
 * view coordinates to the image's pixel size.
 */
package com.bellano.bimx.hm.messaging.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class MarkDrawView extends AttachmentView {

    /**
     * actualPath is the stroke being drawn; paths holds committed strokes oldest first, so its
     * last entry is what removeLast removes.
     */
    private MarkStruct actualPath = new MarkStruct();
    private ArrayList<MarkStruct> paths = new ArrayList<MarkStruct>();
    private Paint paint = new Paint();
    /**
     * Current pen colour; a stroke takes it only when endPath runs, so changing colour mid-stroke
     * recolours the whole stroke.
     */
    int mColor;
    private String mPath;

    public MarkDrawView(Context context) {
        super(context);
        // The same 5-pixel paint is used on screen and in saveRenderedBitmap, where the width is
        // in image pixels, so lines in a large saved image look thinner than on screen.
        paint.setStrokeWidth(5f);
    }

    public MarkDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(5f);
    }

    public MarkDrawView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setStrokeWidth(5f);
    }

    public void endPath() {
        actualPath.color = mColor;
        // The point list is copied so clearing actualPath for reuse does not empty the committed
        // stroke; an endPath with no points still commits an empty stroke.
        paths.add(actualPath.cloneSame());
        actualPath.clear();
    }
    
    public void setColor(int color){
        mColor = color;
    }

    public void addPoint(Point p) {
        actualPath.path.add(p);
    }
    
    /**
     * Does nothing with no committed strokes and never touches the stroke in progress.
     */
    public void removeLast(){
        if(paths.size() > 0){
            paths.remove(paths.size()-1);
        }
    }
    
    /**
     * data must be encoded image bytes, decoded as the background; strokes are drawn on a mutable
     * ARGB_8888 copy and the result is written to the path from setImagePath, which is returned.
     */
    public String saveRenderedBitmap(byte[] data){
        
        Bitmap background = BitmapFactory.decodeByteArray(data, 0, data.length);
        int bgWidth = background.getWidth();
        int bgHeight = background.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(bgWidth, bgHeight, Bitmap.Config.ARGB_8888);
        Canvas drawOverCanvas  = new Canvas(bitmap);
        drawOverCanvas.drawBitmap(background, 0, 0, null);
        // The decoded background is no longer needed once copied onto the new bitmap, so its
        // pixels are released here.
        background.recycle();
        // Every stroke is visited; a stroke with a single point draws nothing
        // because segments start at j=1.
        if(paths.size()>0){
            for(int i=0; i < paths.size(); i++){
                MarkStruct ms = paths.get(i);
                int msize = ms.path.size();
                for(int j=1; j < msize; j++){
                    paint.setColor(ms.color);
                    Point pos1 = ms.path.get(j-1);
                    Point pos2 = ms.path.get(j);
                    // scale view coordinates to the bitmap's size
                    drawOverCanvas.drawLine(bgWidth * ((float)pos1.x / getWidth()),
                                            bgHeight * ((float)pos1.y / getHeight()),
                                            bgWidth * ((float)pos2.x / getWidth()),
                                            bgHeight * ((float)pos2.y / getHeight()),
                                            paint);
                }
            }
        }
        
        File outFile = new File(mPath);
        // Any existing file is deleted first; a failed write is only printed, and the path is
        // still returned.
        if(outFile.exists()){
            outFile.delete();
        }
        
        try {
            FileOutputStream out = new FileOutputStream(outFile);
            // PNG is lossless, so Android ignores the quality value of 90.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
        } catch (Exception e) {
           e.printStackTrace();
        }
        bitmap.recycle();
        
        return mPath;
    }
    
    /**
     * Returns the live list, so changes by the caller affect what is drawn and saved.
     */
    public ArrayList<MarkStruct> getPaths() {
        return paths;
    }

    public class MarkStruct {
        public ArrayList<Point> path = new ArrayList<Point>();
        public int color;

        public void clear() {
            color = 0;
            path.clear();
        }

        /**
         * Copies the point list (the same Point objects) and the colour into a new instance.
         */
        public MarkStruct cloneSame() {
            MarkStruct ret = new MarkStruct();
            ret.path = (ArrayList<Point>)path.clone();
            ret.color = color;
            return ret;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(paths.size()>0){
            for(int i=0; i < paths.size(); i++){
                MarkStruct ms = paths.get(i);
                int msize = ms.path.size();
                for(int j=1; j < msize; j++){
                    paint.setColor(ms.color);
                    Point pos1 = ms.path.get(j-1);
                    Point pos2 = ms.path.get(j);
                    canvas.drawLine(pos1.x, pos1.y, pos2.x, pos2.y, paint);
                }
            }
        }
        // The stroke in progress is drawn with mColor, because its own colour field is set only by
        // endPath.
        int acsize = actualPath.path.size(); 
        if(acsize > 1){
            for(int i=1; i < acsize; i++){
                paint.setColor(mColor);
                Point pos1 = actualPath.path.get(i-1);
                Point pos2 = actualPath.path.get(i);
                canvas.drawLine(pos1.x, pos1.y, pos2.x, pos2.y, paint);
            }
        }
    }

    /**
     * Only committed strokes are removed; a stroke in progress is kept.
     */
    public void clearAll() {
        paths.clear();        
    }

    public void setImagePath(String path) {
        mPath = path;
    }
    
}
