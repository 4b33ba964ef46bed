package com.melnovo.server.screencapture;

import app.support.BitmapLoader;
import app.support.RadixConverter;
import app.log.AppLogger;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.melnovo.server.lua.dao.Fontx;
import com.melnovo.server.lua.dao.FontxResult;
import com.melnovo.server.lua.dao.OcrResult;
import com.melnovo.server.lua.dao.PicBinariz;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FontOcr {

    /**
     * Passed to BitmapLoader.load when recognizeColorPattern reads from a file instead of the
     * screen.
     */
    public static String fontDir="font";

    /**
     * Returns a new bitmap of the same size. Pixels matching any key colour within its tolerance
     * become black and all others white, and the input bitmap is only read.
     */
    public static Bitmap filterPixels(Bitmap source, Map<Integer,Integer> colorMap){
        int w=source.getWidth();
        int h=source.getHeight();
        Bitmap bitmap=Bitmap.createBitmap(w,h, Bitmap.Config.ARGB_8888);
        int[] pixels=new int[w*h];
        int[] f_pixels=new int[w*h];
        source.getPixels(pixels,0,w,0,0,w,h);
        for(int i=0;i<pixels.length;i++){
            boolean b=false;
            // Entries are tried in map order and the first match wins. An empty map turns every
            // pixel white.
            for (Map.Entry<Integer, Integer> entry : colorMap.entrySet()) {
                int fc=entry.getKey();
                b=ScreenCapture2.isColorSimilar(fc,pixels[i],entry.getValue());
                if (b) {
                    break;
                }
            }

            if(b){
                f_pixels[i]= Color.BLACK;
            }else{
                f_pixels[i]=Color.WHITE;
            }
        }


        bitmap.setPixels(f_pixels,0,w,0,0,w,h);
        return bitmap;
    }

    /**
     * Marks matching pixels as 1, counts them, and crops the matrix to the box around the matches.
     * mL and mT record the crop offset.
     */
    public static PicBinariz binarize(Bitmap bitmap, Map<Integer,Integer> colorMap){
        int w=bitmap.getWidth();
        int h=bitmap.getHeight();
        int[] pixels=new int[w*h];
        int[][] res=new int[h][w];
        bitmap.getPixels(pixels,0,w,0,0,w,h);
        int count=0;
        int mLeft=w,mTop=h,mRight=0,mBottom=0;
        for(int i=0;i<pixels.length;i++){

            int color=pixels[i];
            int x=i%w;
            int y=i/w;
            boolean b=false;
            for (Map.Entry<Integer, Integer> entry : colorMap.entrySet()) {
                int fc=entry.getKey();
                b=ScreenCapture2.isColorSimilar(fc,color,entry.getValue());
                if (b) {
                    break;
                }
            }
            if(b){
                res[y][x]=1;
                count++;
                if(x<mLeft){
                    mLeft=x;
                }
                if(y<mTop){
                    mTop=y;
                }
                if(x>mRight){
                    mRight=x;
                }
                if(y>mBottom){
                    mBottom=y;
                }
            }else{
                res[y][x]=0;
            }
        }


        // With no matches at all the box is 0..0, so the cropped result is the single top-left cell.
        if(count==0){
            mLeft=0;
            mTop=0;
        }
        AppLogger.info(mLeft+"+"+mTop);
        // End coordinates are exclusive, hence the +1. A box spanning x 3..7 gives 5 columns.
        res=cropMatrix(res,mLeft,mTop,mRight+1,mBottom+1);

        PicBinariz picBinariz=new PicBinariz(res,count);
        picBinariz.setmL(mLeft);
        picBinariz.setmT(mTop);
        return picBinariz;
    }

    /**
     * Copies rows startY..endY-1 and columns startX..endX-1 into a new matrix. Bounds outside the
     * source throw an index exception.
     */
    public static int[][] cropMatrix(int[][] originalMatrix, int startX, int startY, int endX, int endY) {
        int newRows = endY - startY;
        int newCols = endX - startX;
        int[][] croppedMatrix = new int[newRows][newCols];
        for (int i = 0; i < croppedMatrix.length; i++) {
            System.arraycopy(originalMatrix[i + startY], startX, croppedMatrix[i], 0, croppedMatrix[i].length);
        }
        return croppedMatrix;
    }

    /**
     * Each row is written as a binary digit string, converted to the largest radix RadixConverter
     * offers and joined with '&'. The row width and '|' are put in front. An empty matrix throws,
     * because the trailing '&' is cut from an empty string.
     */
    public static String matrixToString(int[][] matrix){
        StringBuffer stringBuilder=new StringBuffer();
        int w=0;
        for(int[] line:matrix){
            w=line.length;
            StringBuffer line_=new StringBuffer();

            for(int v:line){
                line_.append(v);
            }
            AppLogger.info(line_.toString());
            stringBuilder.append(RadixConverter.convertBase(line_.toString(),2,RadixConverter.getMaxRadix())+"&");
        }
        String text=stringBuilder.toString();

        return w+"|"+text.substring(0,text.length()-1);
    }

    /**
     * color is a comma-separated list of colour-percentage pairs joined by '-'. For example,
     * '#FF0000-10' gives a tolerance of 90% of 255, which is 229.5 and truncates to 229.
     */
    public static String recognizeColorPattern(int x,int y,int w,int h ,String color,boolean isFile){
        Map<Integer,Integer> map=new HashMap<>();
        String[] colors=color.split(",");
        for(String tc:colors){
            String[] c=tc.split("-");
            int cc =Color.parseColor(c[0]);
            double acc=(100- Integer.parseInt(c[1]));
            acc=acc*0.01*255;

            map.put(cc,(int) acc);
        }

        PicBinariz picBinariz=null;
        if(isFile){
            // w and h act as right and bottom edges, so the crop is w-x by h-y in both modes.
            Bitmap bitmap=Bitmap.createBitmap(BitmapLoader.load(fontDir),x,y,w-x,h-y);

            picBinariz=binarize(bitmap,map);
        }else{
            Bitmap bitmap= ScreenCapture2.captureRect(x,y,w-x,h-y);
            picBinariz=binarize(bitmap,map);
        }

        // Output is the colour spec, the matched pixel count and the matrix encoding, separated by
        // '|'.
        return color+"|"+picBinariz.getCount()+"|"+matrixToString(picBinariz.getSource());
    }

    /**
     * acc is a percentage turned into a 0..1 similarity threshold. Returns JSON of the kept
     * matches and assembled text, or null on any exception. An empty font list throws here, before
     * the try block.
     */
    public static String recognizeText(File file,int x, int y, int w, int h, int acc){
        List<Fontx> fontx= loadFonts(file);
        fontx.get(0).toMatrix();


        Bitmap bitmap= ScreenCapture2.captureRect(x,y,w,h);
        double dd=acc;
        dd=dd/100;
        try{

            List<FontxResult>  results=new ArrayList<>();
            for(Fontx f:fontx){
                matrixToString(f.toMatrix());
                PicBinariz picBinariz=binarize(bitmap,f.getColorMap());
                List<FontxResult>  temps=matchFont(f,picBinariz,dd);
                if(temps!=null){
                    for(FontxResult fr:temps){
                        // Match positions are relative to the cropped matrix. Adding the crop
                        // offset and the capture origin gives screen coordinates.
                        fr.setX(fr.getX()+x+picBinariz.getmL());
                        fr.setY(fr.getY()+y+picBinariz.getmT());
                        if(fr.getSim()>=dd){
                            results.add(fr);
                        }
                    }
                }

            }

            OcrResult ocrResult=new OcrResult();
            ocrResult.setFonts(results);
            String text=OcrTextAssembler.assembleText(results);
            ocrResult.setText(text);
            Gson gson=new Gson();

            return gson.toJson(ocrResult);
        } catch(Exception ex){
            ex.printStackTrace();
        }

        return null;
    }


    /**
     * Scores each offset as the matched font pixels divided by the font's pixel count.
     */
    public static List<FontxResult> matchFont(Fontx font,
                                               PicBinariz picBinariz,double dd){
        // Too few key-colour pixels in the image to hold the font at threshold dd.
        double ratio=(double)picBinariz.getCount()/font.getCount();
        if(ratio<dd){
            return null;
        }
        int[][] glyph=font.toMatrix();
        int[][] image=picBinariz.getSource();

        int fHeight=1,fWidth=1;

        // When the image is no larger than the font in a dimension, only offset 0 is tried there.
        // The comparison then covers the smaller of the two sizes.
        if(image.length>glyph.length){
            fHeight=image.length-glyph.length+1;
        }
        if(image[0].length>glyph[0].length){
            fWidth=image[0].length-glyph[0].length+1;
        }

        int matchCount=0;
        int minWidth=fWidth;
        if(minWidth>0){
            minWidth=glyph[0].length;
            if(image[0].length<glyph[0].length){
                minWidth=image[0].length;
            }
        }
        int minHeight=fHeight;
        if(minHeight>0){
            minHeight=glyph.length;
            if(image.length<glyph.length){
                minHeight=image.length;
            }
        }
        List<FontxResult> results=new LinkedList<>();
        // slide the font matrix over every offset of the binarized image
        for(int py=0;py<fHeight;py++){
            for(int px=0;px<fWidth;px++){
                matchCount=0;
                for(int i=0;i<minHeight;i++){
                    int[] glyphRow=glyph[i];
                    int[] imageRow=image[i+py];
                    for(int j=0;j<minWidth;j++){
                        if(glyphRow[j]==1){
                            if(glyphRow[j]==imageRow[j+px]){
                                matchCount++;
                            }
                        }
                    }
                }

                // Only font pixels set to 1 are compared, so sim stays within 0..1 and extra image
                // pixels do not lower it.
                double sim= (((double)matchCount)/font.getCount()*1.0);
                if(results.size()>0){
                    FontxResult res_=findOverlap(results,px,py,font);
                    // offsets overlapping a result update it instead of adding a new one
                    if(res_!=null){
                        res_.setSuccess(sim,px,py,font);
                    }else{
                        FontxResult fontxResult=new FontxResult();
                        fontxResult.setWidth(font.getWidth());
                        fontxResult.setHeight(font.getHeight());
                        fontxResult.setSuccess(sim,px,py,font);
                        results.add(fontxResult);
                    }
                }else{
                    FontxResult res_=new FontxResult();

                    res_.setWidth(font.getWidth());
                    res_.setHeight(font.getHeight());
                    res_.setSuccess(sim,px,py,font);
                    results.add(res_);
                }


            }
        }


        return results;
    }


    private static FontxResult findOverlap(List<FontxResult> results,int px,int py,Fontx font){
        for(FontxResult r:results){
            if(Math.abs(px-r.getX())<font.getWidth()&&Math.abs(py-r.getY())<font.getHeight()){
                return r;
            }
        }
        return null;
    }

    /**
     * Each non-blank line of the UTF-8 file becomes one Fontx. Read errors are printed, and the
     * fonts loaded so far are returned.
     */
    public static List<Fontx> loadFonts(File file) {
        List<Fontx> list = new ArrayList<>();
        String line = "";
        try {
            BufferedReader bufferedReader = null;


            bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file),
                        "UTF-8"));
            while ((line = bufferedReader.readLine()) != null) {
                if(line.trim().length()<1){
                    continue;
                }
                list.add(new Fontx(line));
            }
            bufferedReader.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }


        return list;
    }

}
