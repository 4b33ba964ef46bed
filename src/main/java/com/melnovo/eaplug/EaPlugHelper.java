/*
 * Loads a Lua script from a single file, a folder or an .nsp archive and runs it in the given
 * LuaState, reporting read failures and Lua errors through ErrorCallback. runScript unpacks an
 * .nsp with ZipExtractor into a folder that resolveDir places under defaultDir. It then runs the
 * first of main.nls, main.lua and main.ns that exists. .nls text goes through AesUtils.jniDecrypt,
 * .ns text through decodeScript, and .lua text runs unchanged; runNamedScript does a similar
 * lookup for a given base name. runScript also sets the static currentDir, which getCurrentDir
 * returns, and signParams adds an MD5 "sign" entry to a parameter map.
 */
package com.melnovo.eaplug;

import app.util.Md5Util;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.goodl.aes.AesUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.keplerproject.luajava.LuaState;

public class EaPlugHelper {


    /**
     * Folder named "1" at the external storage root; resolveDir places each extracted .nsp in a
     * subfolder of it.
     */
    private static File defaultDir = new File(Environment.getExternalStorageDirectory(), "1");
    /**
     * Folder chosen by the last runScript call; a single file's own folder.
     */
    private static File currentDir=null;
    /**
     * A missing source is reported through cb, but a failed unzip only prints the stack trace and
     * returns without calling cb.
     */
    public  void runScript(File source, ErrorCallback cb, Application application, LuaState luaEngine) {
        if(!source.exists()){
            cb.onMessage("文件不存在");
            return;
        }

        File dir;
        //nsp解压后的文件夹



        if(source.getName().endsWith(".nsp")){
            // For example game.nsp extracts to 1/game; files already in that folder that are not
            // in the archive stay.
            dir = resolveDir(application, source);
            dir.mkdirs();
            try {
                ZipExtractor zipex = new ZipExtractor();
                zipex.unzip(source.getAbsolutePath(), dir.getAbsolutePath());
            }catch (Exception e){
                e.printStackTrace();
                return;
            }

        }
        else if(source.isDirectory()){

            dir=source;
        }
        else if(source.isFile()){

            //单独文件在下面直接执行
            dir  = null;

        }else{

            // Something that exists but is neither a file nor a folder is read by the single-file
            // branch below.
            dir  = null;
        }

        // For a single file this is its parent folder; it is set before any script runs, so
        // getCurrentDir already returns the new value during the run.
        currentDir=dir != null ? dir : source.getParentFile();
        FileInputStream input = null;
        if (dir != null && dir.exists() && dir.isDirectory()) {

            File[] list=dir.listFiles();

            final int size;
            if(list!=null){
                size=list.length;
            }else{
                size=0;
            }

            // An empty or unlistable folder returns without calling cb.
            if (list == null || size<=0 ) {

                return;
            }


            File mainlua = new File(dir,"main.lua");
            File mainns= new File(dir,"main.ns");
            File mainnls= new File(dir,"main.nls");

            // Only the first existing file of main.nls, main.lua and main.ns runs; the others are
            // ignored.
            if(mainnls.exists()){
                Log.i("Ec","local "+" "+mainnls.getAbsolutePath());
                try {

                    input = new FileInputStream(mainnls.getAbsoluteFile());
                } catch (FileNotFoundException e) {

                    Log.i("Ec","3"+e.getMessage());
                    e.printStackTrace();
                    cb.onMessage("读取失败");
                    return;
                }
                // The \A delimiter makes next() return the whole stream as one token; an empty
                // file leaves readtext as "".
                Scanner s = new Scanner(input).useDelimiter("\\A");
                String readtext="";
                if(s.hasNext()){
                    readtext=s.next();

                }
                // The text is decrypted twice, once for the log and once for the script that runs.
                Log.i("Ec",AesUtils.jniDecrypt(readtext));
                String script=AesUtils.jniDecrypt(readtext);
                // LdoString returns non-zero on a load or run error; the message is then read from
                // the top of the Lua stack (index -1) and passed to cb.
                if (luaEngine.LdoString(script) != 0) {
                    if (luaEngine != null) {
                        cb.onMessage(luaEngine.toString(-1));
                    }
                }
                // Closing the Scanner also closes input.
                s.close();


            }else if(mainlua.exists()){

                try {

                    input = new FileInputStream(mainlua.getAbsoluteFile());
                } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    cb.onMessage("读取失败");
                    return;
                }

                Scanner s = new Scanner(input).useDelimiter("\\A");

				String readtext="";
				if(s.hasNext()){
					
					readtext=s.next();
					
				}
				
                if (luaEngine.LdoString(readtext) != 0) {
                    if (luaEngine != null) {
                        cb.onMessage(luaEngine.toString(-1));
                    }
                }
                s.close();

            }else if(mainns.exists()){

                try {

                    input = new FileInputStream(mainns.getAbsoluteFile());
                } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    cb.onMessage("读取失败");
                    return;
                }

                Scanner s = new Scanner(input).useDelimiter("\\A");

				String readtext="";
				if(s.hasNext()){
					
					readtext=s.next();
					
				}
				
                // .ns text is decoded first; if decoding throws, the script print('failed') runs
                // instead.
                if (luaEngine.LdoString(decodeScript(readtext)) != 0) {
                    if (luaEngine != null) {
                        cb.onMessage(luaEngine.toString(-1));
                    }
                }
                s.close();



            }

            else{
                // Reached when the folder has files but none of the three main files.
                cb.onMessage("缺少main文件");
            }

        }else if(source.exists()){

            try {

                input = new FileInputStream(source.getAbsoluteFile());
            } catch (FileNotFoundException e) {
                    e.printStackTrace();
                cb.onMessage("读取失败");
                return;
            }

            Scanner s = new Scanner(input).useDelimiter("\\A");

			String readtext="";
			if(s.hasNext()){
				
				readtext=s.next();
				
			}
			
			// A single .lua file runs as plain text; any other single file goes through decodeScript.
			final String resultStr=source.getName().endsWith(".lua") ? readtext : decodeScript(readtext);
            if (luaEngine.LdoString(resultStr) != 0) {
                if (luaEngine != null) {
                    cb.onMessage(luaEngine.toString(-1));
                }
            }
            s.close();
        }

    }

    /**
     * Unlike runScript, a .nls file does not end the lookup: alias.nls runs first if present, then
     * alias.lua, or alias.ns when no .lua exists. For alias "init" with init.nls and init.lua both
     * present, both scripts run, in that order.
     */
    public static void runNamedScript(File dir, String alias, Application application, LuaState luaEngine, ErrorCallback cb){
        //获取支持文件
        File mainlua = new File(dir, alias+".lua");
        File mainns = new File(dir, alias+".ns");
        File mainnls= new File(dir, alias+".nls");


        FileInputStream input=null;
        if(mainnls.exists()){
            Log.i("Ec","local "+mainnls.getName());
            try {

                input = new FileInputStream(mainnls.getAbsoluteFile());
            } catch (FileNotFoundException e) {

                e.printStackTrace();

                cb.onMessage("读取失败");
                Log.i("Ec","3"+e.getMessage());
            }
            Log.i("Ec","4");
            Scanner s = new Scanner(input).useDelimiter("\\A");
            String readtext="";
            if(s.hasNext()){
                readtext=s.next();

            }
            Log.i("Ec",AesUtils.jniDecrypt(readtext));
            String script=AesUtils.jniDecrypt(readtext);
            if (luaEngine.LdoString(script) != 0) {
                if (luaEngine != null) {
                    cb.onMessage(luaEngine.toString(-1));
                }
            }
            s.close();
        }

        if(mainlua.exists()){

            try {

                input = new FileInputStream(mainlua.getAbsoluteFile());
            } catch (FileNotFoundException e) {

                e.printStackTrace();

                cb.onMessage("读取失败");

            }


            Scanner s = new Scanner(input).useDelimiter("\\A");

            String readtext="";
            if(s.hasNext()){
                readtext=s.next();
            }

            if (luaEngine.LdoString(readtext) != 0) {
                if (luaEngine != null) {
                    cb.onMessage(luaEngine.toString(-1));
                }
            }
            s.close();


        }else if(mainns.exists()){

            try {

                input = new FileInputStream(mainns.getAbsoluteFile());
            } catch (FileNotFoundException e) {

                e.printStackTrace();

                cb.onMessage("读取失败");

            }


            Scanner s = new Scanner(input).useDelimiter("\\A");

            String readtext="";
            if(s.hasNext()){
                readtext=s.next();

            }
            if (luaEngine.LdoString(decodeScript(readtext)) != 0) {
                if (luaEngine != null) {
                    cb.onMessage(luaEngine.toString(-1));
                }
            }
            s.close();

        }





    }

    /**
     * Undoes two layers: on each, the characters at positions 1 and 6, 2 and 5, and 3 and 4 are
     * swapped back and the text is Base64-decoded. The result loses its first 5 and last 8
     * characters, so a 20-character result keeps 7. Input shorter than 7 characters, bad Base64 or
     * a result under 13 characters throws and gives the fallback.
     */
    private static String decodeScript(String script) {
        String error = "print('failed')";
        try {
            String outer = swapChars(script, 4, 3);
            outer = swapChars(outer, 5, 2);
            outer = swapChars(outer, 6, 1);
            String decodestr = new String(Base64.decode(outer, Base64.DEFAULT));
            decodestr = swapChars(decodestr, 4, 3);
            decodestr = swapChars(decodestr, 5, 2);
            decodestr = swapChars(decodestr, 6, 1);
            String padded = new String(Base64.decode(decodestr, Base64.DEFAULT));
            String withoutHead = padded.substring(5);
            return withoutHead.substring(0, withoutHead.length() - 8);
        } catch (Exception ex) {
            return error;
        }
    }
    /**
     * Exchanges the characters at n1 and n2. Both must be below strSource.length(), or substring
     * throws. Swapping the same pair twice restores the text.
     */
    private static String swapChars
            (String strSource, int n1, int n2) {
        String strN1 = strSource.substring(n1, n1 + 1);
        String strN2 = strSource.substring(n2, n2 + 1);
        StringBuilder sb = new StringBuilder(strSource);
        sb.replace(n1, n1 + 1, strN2);
        sb.replace(n2, n2 + 1, strN1);
        return sb.toString();
    }
    /**
     * 参数签名
     *
     * @param oldParams
     * @return
     */
    public static Map signParams(Map<String, String> oldParams) {
        // Values are joined in the map's iteration order, so the signature depends on how the Map
        // orders its entries. A "time" value is reversed first, e.g. "1234" adds "4321", and an
        // existing "sign" entry is joined in before it is replaced.
        Set<Map.Entry<String, String>> set = oldParams.entrySet();
        Iterator<Map.Entry<String, String>> iterator = set.iterator();

        //放入参数
        StringBuilder builder = new StringBuilder();

        while (iterator.hasNext()) {

            Map.Entry<String, String> entry = iterator.next();
            //逆着取来一个字符串,

            if (entry.getKey().equals("time")) {

                String time = new StringBuilder(entry.getValue()).reverse().toString();

                builder.append(time);

            } else {

                builder.append(entry.getValue());
            }


        }

        // The key from AesUtils.jniNetKey goes last; the MD5 of the whole string is stored under
        // "sign" in the passed map, which is also returned.
        builder.append(AesUtils.jniNetKey());

        oldParams.put("sign", Md5Util.md5(builder.toString()));
        Log.i(">>>", oldParams.get("time"));
        Log.i(">>>", Md5Util.md5(builder.toString()));

        return oldParams;

    }



    /**
     * 获取脚本目录，如果是nsp，则需要解压到其他目录，便于在文件中遍历文件
     * @param application
     * @param source
     * @return
     */
    public  static File resolveDir(Context application, File source) {

        // A folder returns itself and an .nsp file returns a folder under defaultDir named without
        // its 4-character extension; any other file gives null.
        if(source.isDirectory()){

            return source;

        }else{

            if(source.getName().endsWith(".nsp")){

                return new File(  defaultDir  ,   source.getName().substring(0,   source.getName().length()-4)   );
            }


        }
        return null;
    }

    /**
     * Null until runScript has been called.
     */
    public static File getCurrentDir(){
        return currentDir;
    }



}
