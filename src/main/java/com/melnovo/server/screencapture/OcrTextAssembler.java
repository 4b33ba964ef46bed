package com.melnovo.server.screencapture;

import com.melnovo.server.lua.dao.FontxResult;
import com.melnovo.server.lua.dao.OcrLine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OcrTextAssembler {

    /**
     * A result joins the first line whose band contains its vertical centre. For example, y 10
     * with height 20 has centre 20 and joins a band of 5..25. Lines are ordered top to bottom and
     * results left to right, with CRLF between lines.
     */
    public static String assembleText(List<FontxResult> results){
        List<OcrLine> lines=new ArrayList<>();
        for(FontxResult res:results){
            boolean suc=false;
            for(OcrLine l:lines){
                int cy=res.getHeight()/2+res.getY();
                if(cy>=l.gettLine()&&cy<=l.getbLine()){
                    l.getFontxResults().add(res);
                    suc=true;
                    break;
                }
            }
            if(!suc){
                OcrLine line=new OcrLine();
                // A line's band is fixed by its first result and never widened by later ones.
                line.settLine(res.getY());
                line.setbLine(res.getY()+res.getHeight());
                line.getFontxResults().add(res);
                lines.add(line);
            }
        }
        Collections.sort(lines, new Comparator<OcrLine>() {
            @Override
            public int compare(OcrLine a, OcrLine b) {
                return a.gettLine()-b.gettLine();
            }
        });
        StringBuilder s=new StringBuilder();
        for(OcrLine line:lines){
            Collections.sort(line.getFontxResults(), new Comparator<FontxResult>() {
                @Override
                public int compare(FontxResult a, FontxResult b) {
                    return a.getX()-b.getX();
                }
            });
            for(FontxResult f:line.getFontxResults()){
                s.append(f.getText());
            }
            s.append("\r\n");
        }
        return s.toString().trim();
    }


}
