/*
 * Loads a packed sprite resource from a byte array and draws it, either as composed sprites or as
 * bitmap text. load must run first, because it fills the per-frame, per-part and per-piece arrays
 * that every other method indexes. Drawing goes from drawPiece to drawFrame to drawPieceScaled to
 * drawFrameImage, recursing through nested parts; the result is a rectangle, a cached Image, or
 * pixels that decodePixels writes into the shared static pixelBuffer. Text methods map characters
 * to parts with mapChar and wrap lines in layoutText. They pass the current line range and
 * measurements through static fields, so text calls must not overlap. Static ring caches, set up
 * by beginCache and then initCache, keep decoded images across instances.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteFont{
    /**
     * Extra gap added after every drawn or measured glyph; it is a constant zero, so only
     * charSpacing and the glyph advance count.
     */
    private static int getExtraSpacing(){
        return 0;
    }

    /**
     * A glyph is a part index; its advance is the width of the frame used by that part's first
     * module (see getPieceWidth). The value -1 instead uses frame 0's width directly.
     */
    private int getCharAdvance(int glyph){
        int w=0;
        if(glyph==-1){
            w+=(widths[0]&0xffff);
        }else{
            w+=getPieceWidth(glyph,0);
        }
        return w;
    }

    // Maps a character code to a glyph index in the font sprite.
    private static int mapChar(int code){
        // Each listed code, or pair of codes, jumps to a fixed glyph index, and anything not
        // listed falls through to the range rules below. The single codes 1025 and 8470 must be
        // tested before the ">= 1040" range or they would be shifted like the rest of it. Codes of
        // 32 and below come back unchanged. Callers replace any result at or past
        // partCounts.length with 31.
        if(code==169){
            code=122;
        }else if(code==174){
            code=129;
        }else if(code==161){
            code=123;
        }else if(code==176){
            code=154;
        }else if(code==223){
            code=155;
        }else if(code==304||code==305){
            code=222;
        }else if(code==286||code==287){
            code=223;
        }else if(code==350||code==351){
            code=224;
        }else if(code==260||code==261){
            code=225;
        }else if(code==280||code==281){
            code=226;
        }else if(code==262||code==263){
            code=227;
        }else if(code==321||code==322){
            code=228;
        }else if(code==323||code==324){
            code=229;
        }else if(code==346||code==347){
            code=230;
        }else if(code==377||code==378){
            code=231;
        }else if(code==379||code==380){
            code=232;
        }else if(code==268||code==269){
            code=233;
        }else if(code==270||code==271){
            code=234;
        }else if(code==282||code==283){
            code=235;
        }else if(code==327||code==328){
            code=236;
        }else if(code==344||code==345){
            code=237;
        }else if(code==352||code==353){
            code=238;
        }else if(code==356||code==357){
            code=239;
        }else if(code==366||code==367){
            code=240;
        }else if(code==221||code==253){
            code=241;
        }else if(code==381||code==382){
            code=242;
        }else if(code==1025){
            code=220;
        }else if(code==8470){
            code=0x40;
        }else if(code>=1040){
            code=(code-1040)+156;
        }else if(code>=191){
            code=(code-191)+0x5b;
        }else if(code>32){
            code-=32;
        }
        return code;
    }

    // Parses the sprite resource: frames, modules, animations, palettes and pixel data.
    final void load(byte[] data,int offset){
        // Reading starts two bytes past offset, with a 32-bit flags word. Each set flag bit adds a
        // section, and the sections follow in a fixed order: frames (0x1), parts (0x100), pieces
        // (0x10000), palettes with pixels (0x1000000), and an embedded image (0x20000000). Any
        // exception while reading ends the load silently, so fields from earlier sections stay
        // filled and later ones stay null.
        try{
            offset+=2;
            // Multi-byte values in this format are little-endian; for example the bytes 01 01 00
            // 00 give flags 0x101.
            flags=(data[offset++]&0xff)+((data[offset++]&0xff)<<8)+((data[offset++]&0xff)<<16)+((data[offset++]&0xff)<<24);
            if((flags&0x1)!=0){
                frameCount=(data[offset++]&0xff)+((data[offset++]&0xff)<<8);
                if(frameCount>0){
                    if((flags&0x22)!=0){
                        offsetX=new byte[frameCount];
                        offsetY=new byte[frameCount];
                    }
                    widths=new short[frameCount];
                    heights=new short[frameCount];
                    frameKinds=new byte[frameCount];
                    for(int i=0;i<frameCount;i++){
                        // A first byte of 0xff marks an outlined-rectangle frame (kind 1), and
                        // 0xfe marks a filled one (kind 2); both are followed by a 32-bit colour.
                        // Any other first byte is consumed unused and marks a bitmap frame (kind
                        // 0), which has signed x/y offsets when flag 0x2 is set.
                        if((data[offset]&0xff)==0xff){
                            offset++;
                            frameKinds[i]=0x1;
                            // colors is allocated only on the first rectangle frame, so it stays
                            // null for a sprite that has none.
                            if(colors==null){
                                colors=new int[frameCount];
                            }
                            colors[i]=(data[offset++]&0xff)+((data[offset++]&0xff)<<8)+((data[offset++]&0xff)<<16)+((data[offset++]&0xff)<<24);
                        }else if((data[offset]&0xff)==0xfe){
                            offset++;
                            frameKinds[i]=0x2;
                            if(colors==null){
                                colors=new int[frameCount];
                            }
                            colors[i]=(data[offset++]&0xff)+((data[offset++]&0xff)<<8)+((data[offset++]&0xff)<<16)+((data[offset++]&0xff)<<24);
                        }else{
                            offset++;
                            frameKinds[i]=0x0;
                            if((flags&0x2)!=0){
                                offsetX[i]=data[offset++];
                                offsetY[i]=data[offset++];
                            }
                        }
                        // Flag 0x10 selects 16-bit frame sizes; otherwise each size is one
                        // unsigned byte, at most 255.
                        if((flags&0x10)!=0){
                            widths[i]=(short)((data[offset++]&0xff)+((data[offset++]&0xff)<<8));
                            heights[i]=(short)((data[offset++]&0xff)+((data[offset++]&0xff)<<8));
                        }else{
                            widths[i]=(short)(data[offset++]&0xff);
                            heights[i]=(short)(data[offset++]&0xff);
                        }
                    }
                }
            }
            int t;
            int i;
            if((flags&0x100)!=0){
                if((t=(data[offset++]&0xff)+((data[offset++]&0xff)<<8))>0){
                    // Each module takes four shorts: frame index low byte, x offset, y offset, and
                    // a flags byte. The offsets are 16-bit when 0x400 is set and signed bytes
                    // otherwise. Entries 0 and 3 are stored sign-extended, so readers mask them
                    // with 0xff.
                    moduleData=new short[t<<2];
                    for(i=0;i<t;i++){
                        moduleData[i*4]=data[offset++];
                        if((flags&0x400)!=0){
                            moduleData[i*4+1]=(short)((data[offset++]&0xff)+((data[offset++]&0xff)<<8));
                            moduleData[i*4+2]=(short)((data[offset++]&0xff)+((data[offset++]&0xff)<<8));
                        }else{
                            moduleData[i*4+1]=data[offset++];
                            moduleData[i*4+2]=data[offset++];
                        }
                        moduleData[i*4+3]=data[offset++];
                    }
                }
                // Part rectangles are raw bytes read later by layoutFrame: four signed/unsigned
                // bytes each, or eight bytes (four 16-bit values) when 0x400 is set.
                if((t=(data[offset++]&0xff)+((data[offset++]&0xff)<<8))>0){
                    if((flags&0x400)!=0){
                        partData=new byte[(t<<2)*2];
                        System.arraycopy(data,offset,partData,0,partData.length);
                        offset+=partData.length;
                    }else{
                        partData=new byte[t<<2];
                        System.arraycopy(data,offset,partData,0,partData.length);
                        offset+=partData.length;
                    }
                }
                // Each part record holds a module count, a skipped byte, a 16-bit first-module
                // index into moduleData, and a rectangle count. The rectangle counts are summed
                // into partPrefix so that part p owns rectangles partPrefix[p] up to
                // partPrefix[p+1]. For example, counts 2 and 3 give 0, 2, 5.
                if((t=(data[offset++]&0xff)+((data[offset++]&0xff)<<8))>0){
                    partCounts=new byte[t];
                    partStart=new short[t];
                    short pt=0;
                    partPrefix=new short[t+1];
                    partPrefix[0]=0;
                    for(i=0;i<t;i++){
                        partCounts[i]=data[offset++];
                        offset++;
                        partStart[i]=(short)((data[offset++]&0xff)+((data[offset++]&0xff)<<8));
                        partPrefix[i+1]=(pt+=data[offset++]);
                    }
                }
            }
            if((flags&0x10000)!=0){
                if((t=(data[offset++]&0xff)+((data[offset++]&0xff)<<8))>0){
                    // Pieces take five bytes each: part index low byte, a flag byte, signed dx,
                    // signed dy, and a byte that holds part index high bits (0xc0) and transform
                    // bits (0xf). The per-animation records that follow mirror the part records:
                    // count, skipped byte, 16-bit start.
                    pieceData=new byte[t*5];
                    System.arraycopy(data,offset,pieceData,0,pieceData.length);
                    offset+=pieceData.length;
                }
                if((t=(data[offset++]&0xff)+((data[offset++]&0xff)<<8))>0){
                    pieceCounts=new byte[t];
                    pieceStart=new short[t];
                    for(i=0;i<t;i++){
                        pieceCounts[i]=data[offset++];
                        offset++;
                        pieceStart[i]=(short)((data[offset++]&0xff)+((data[offset++]&0xff)<<8));
                    }
                }
            }
            if((flags&0x1000000)!=0){
                // The palette header gives an encoding id, a palette count, and a colour count per
                // palette, where 0 means 256. Only encoding 0x5515 reads colour entries; for any
                // other id the palettes stay zero-filled and the offset is not advanced past them.
                short encoding=(short)((data[offset++]&0xff)+((data[offset++]&0xff)<<8));
                paletteCount=data[offset++]&0xff;
                if((t=data[offset++]&0xff)==0){
                    t=256;
                }
                palettes=new int[paletteCount][];
                for(i=0;i<paletteCount;i++){
                    palettes[i]=new int[t];
                    if(encoding==0x5515){
                        for(int j=0;j<t;j++){
                            int c;
                            // A 16-bit colour with bit 15 set is opaque, and with it clear is
                            // fully transparent (which also sets hasAlpha). Each 5-bit channel
                            // moves to the top of its 8-bit channel, so 0xFFFF becomes 0xFFF8F8F8.
                            int s=((c=data[offset++]&0xff)|((data[offset++]&0xff)<<8));
                            int alphaPart=0xff000000;
                            if((s&0x8000)!=0x8000){
                                alphaPart=0x0;
                                hasAlpha=true;
                            }
                            palettes[i][j]=(alphaPart|(((s&0x7c00)<<9)|((s&0x3e0)<<6)|((s&0x1f)<<3)));
                        }
                        keyColor=0xf800f8;
                    }
                }
                compression=(short)((data[offset++]&0xff)+((data[offset++]&0xff)<<8));
                // For this run-length format the low bits of each data byte index the palette and
                // the high bits hold the repeat count. With 16 colours, t becomes 15, the loop
                // runs four times, indexMask is 15 and indexShift is 4. With 256 colours the mask
                // is 255 and no bits remain for runs.
                if(compression==0x64f0){
                    t--;
                    indexMask=1;
                    indexShift=0;
                    while(t!=0){
                        t>>=1;
                        indexMask <<= 1;
                        indexShift++;
                    }
                    indexMask--;
                }
                // The first pass only reads the 16-bit size prefixes, using a separate cursor, to
                // record each frame's start and the total size. The second pass copies the frames
                // back-to-back into one array. For example, sizes 10 and 20 give starts 0 and 10
                // and a 30-byte pixelData.
                if(frameCount>0){
                    pixelOffsets=new int[frameCount];
                    t=0;
                    int j=offset;
                    for(i=0;i<frameCount;i++){
                        int frameSize=(data[j++]&0xff)+((data[j++]&0xff)<<8);
                        pixelOffsets[i]=t;
                        j+=frameSize;
                        t+=frameSize;
                    }
                    pixelData=new byte[t];
                    for(i=0;i<frameCount;i++){
                        int frameSize=(data[offset++]&0xff)+((data[offset++]&0xff)<<8);
                        System.arraycopy(data,offset,pixelData,pixelOffsets[i],frameSize);
                        offset+=frameSize;
                    }
                }
            }
            if((flags&0x20000000)!=0){
                // The embedded image's bytes replace pixelData. After them come a palette count, a
                // palette size (0 means 256) and one entry per palette. Each entry is
                // atlasSize*3+4 bytes plus atlasSize+4 bytes, which is 72 bytes for 16 colours.
                // createImages copies these entries into the image bytes.
                t=(data[offset++]&0xff)+((data[offset++]&0xff)<<8);
                pixelData=new byte[t];
                System.arraycopy(data,offset,pixelData,0,t);
                offset+=t;
                paletteCount=data[offset++]&0xff;
                atlasSize=data[offset++]&0xff;
                if(atlasSize==0){
                    atlasSize=256;
                }
                int entrySize=(atlasSize*3+4)+atlasSize+4;
                t=paletteCount*entrySize;
                atlasData=new byte[t];
                System.arraycopy(data,offset,atlasData,0,t);
            }
        }catch(Exception e){
        }
    }

    /**
     * After this, decodePixels returns null, so only images already in cachedImages or the static
     * cache can still be drawn. atlasData is dropped only in embedded-image mode.
     */
    final void releaseBuffers(){
        pixelData=null;
        pixelOffsets=null;
        if((flags&0x20000000)!=0){
            atlasData=null;
        }
    }

    final void createImages(int index,int x,int y,int x2){
        // index is the palette slot to fill, and frames x to y are inclusive; y of -1 means the
        // last frame. A non-negative x2 copies that slot's Image references for the range instead
        // of decoding.
        if(y==-0x1){
            y=frameCount-1;
        }
        int i,stride,w,h;
        int[] data;
        if(cachedImages==null){
            cachedImages=new Image[paletteCount][];
        }
        if((flags&0x1000000)!=0){
            if(cachedImages[index]==null){
                cachedImages[index]= new Image[frameCount];
            }
            if(x2>=0x0){
                for(i=x;i<=y;i++){
                    cachedImages[index][i]=cachedImages[x2][i];
                }
            }else{
                // decodePixels always reads palettes[currentPalette], so the palette is switched
                // to index for the loop and restored afterwards. Only bitmap frames with a
                // positive size get an image; the others stay null.
                final int savedPalette=currentPalette;
                currentPalette=index;
                for(i=x;i<=y;i++){
                    w=(widths[i]&0xffff);
                    h=(heights[i]&0xffff);
                    if(frameKinds[i]==0x0&&w>0&&h>0&&(data=decodePixels(i,0x0))!=null){
                        cachedImages[index][i]=Image.createRGBImage(data,w,h,true);
                    }
                }
                currentPalette=savedPalette;
            }
        }
        if((flags&0x20000000)!=0){
            if(cachedImages[index]==null){
                cachedImages[index]=new Image[0x1];
            }
            int paletteSize;
            // stride matches the palette entry size used in load; with atlasSize 16 it is 52 + 20
            // = 72. h is reused here as the length of the second chunk.
            stride=(paletteSize=(atlasSize*3+4))+(h=(atlasSize+4));
            // Patch the palette chunks of the embedded image before decoding it
            System.arraycopy(atlasData,index*stride,pixelData,41,paletteSize);
            System.arraycopy(atlasData,index*stride+paletteSize,pixelData,41+paletteSize+8,h);
            // In this mode each palette slot holds a single image, and drawFrameImage cuts frames
            // out of it by their offsets.
            cachedImages[index][0]=Image.createImage(pixelData,0,pixelData.length);
        }
    }

    /**
     * Decodes frames x to y (y of -1 means the last frame) with palette index and stores them in
     * cachedImages. The pixel alpha is rewritten depending on which Game sprite this instance is.
     * Unlike createImages, it does not check frameKinds or the format flags.
     */
    final void createTintedImages(int index,int x,int y){
        if(y==-0x1){
            y=frameCount-1;
        }
        if(cachedImages==null){
            cachedImages= new Image[paletteCount][];
        }
        if(cachedImages[index]==null){
            cachedImages[index]= new Image[frameCount];
        }
        final int oldPal=currentPalette;
        currentPalette=index;
        for(int i=x;i<=y;i++){
            final int w=(widths[i]&0xffff);
            final int h=(heights[i]&0xffff);
            final int[] data;
            if(w<=0||h<=0||(data=decodePixels(i,0x0))==null){
                continue;
            }
            // && binds tighter than ||, so this means: frames below 36 of sprites[0], every frame
            // of sprites[3], or frames below 27 of sprites[48]. The new alpha is the channel sum
            // shifted right by 2, so white gets 765>>2 = 191. Because the mask is ANDed, pixels
            // that were already transparent stay transparent.
            if(this==Game.sprites[0]&&i<36||this==Game.sprites[3]||this==Game.sprites[48]&&i<27){
                for(int j=0;j<w*h;j++){
                    data[j]&=(((((data[j]>>16)&0xff)+((data[j]>>8)&0xff)+(data[j]&0xff))>>2)<<24|0xffffff);
                }
            }else if(this==Game.sprites[41]){
                for(int j=0;j<w*h;j++){
                    // ANDing with 0xa0 caps alpha, so an opaque pixel becomes alpha 0xa0.
                    data[j]&=0xa0ffffff;
                }
            }else if(this==Game.shadowSprite){
                for(int j=0;j<w*h;j++){
                    // Alpha becomes 255 minus the channel average, so black stays fully opaque and
                    // white becomes fully transparent.
                    data[j]&=(((0xff-((((data[j]>>16)&0xff)+((data[j]>>8)&0xff)+(data[j]&0xff))/3))<<24|0xffffff));
                }
            }
            cachedImages[index][i]=Image.createRGBImage(data,w,h,true);
        }
        currentPalette=oldPal;
    }

    final int getPieceFlag(int frame,int piece){
        // Returns the flag byte of the piece at pieceStart[frame] + piece, which is byte 1 of its
        // 5-byte entry.
        return pieceData[(pieceStart[frame]+piece)*5+0x1]&0xff;
    }

    final int getPieceCount(int frame){
        return (pieceCounts[frame]&0xff);
    }

    private int getPieceOffsetX(int pieceStart,int piece){
        int index;
        // The first argument indexes partStart, so it is a part number, and the result is that
        // part's piece-th module x offset (already scaled by 0x400 format at load).
        return moduleData[(index=(partStart[pieceStart]+piece)<<2)+0x1];
    }

    private int getPieceOffsetY(int pieceStart,int piece){
        int index;
        return moduleData[(index=(partStart[pieceStart]+piece)<<2)+0x2];
    }

    private int getPieceWidth(int pieceStart,int piece){
        int index=((partStart[pieceStart]+piece)<<2);
        // The frame index is the module's low byte plus bits 0xc0 of its flag byte moved to bits 8
        // and 9. For example, low byte 5 with flag 0x40 gives 5 | 0x100 = 261.
        return widths[(moduleData[index]&0xff)|(((moduleData[index+0x3]&0xff)&0xc0)<<2)]&0xffff;
    }

    private int getPieceHeight(int pieceStart,int piece){
        int index=((partStart[pieceStart]+piece)<<2);
        return heights[(moduleData[index]&0xff)|(((moduleData[index+0x3]&0xff)&0xc0)<<2)]&0xffff;
    }

    /**
     * Reads the piece-th entry of animation frame `frame`. The stored dx/dy is added when the
     * matching flip bit of flags is set and subtracted otherwise. The piece's own transform bits
     * are XORed into flags before layoutFrame measures the referenced part.
     */
    final void layoutPiece(int[] bounds,int frame,int piece,int pieceIndex,int flags,int x,int y){
        int offX=0;
        int offY=0;
        int offset=(int)(pieceStart[frame]+piece)*5;
        int f=(int)(pieceData[offset+0x0]&0xff)|(int)(((pieceData[offset+0x4])&0xc0)<<2);
        if((flags&0x1)!=0){
            offX=x+pieceData[offset+0x2];
        }else{
            offX=x-pieceData[offset+0x2];
        }
        if((flags&0x2)!=0){
            offY=y+pieceData[offset+0x3];
        }else{
            offY=y-pieceData[offset+0x3];
        }
        layoutFrame(bounds,f,pieceIndex,(flags)^(pieceData[offset+0x4]&0xf),offX,offY);
    }

    /**
     * Writes bounds as left, top, right, bottom. When piece is not -1, the bounds are the piece-th
     * rectangle of the part (zeros when out of range). When piece is -1, they are the union of the
     * part's module bounds. Flip bits 0x1 and 0x2 mirror the box around the anchor.
     */
    final void layoutFrame(int[] bounds,int part,int piece,int flags,int x,int y){
        int offX=0;
        int offY=0;
        if(piece!=-0x1){
            int index=piece+partPrefix[part];
            if(partPrefix[part+0x1]<=index){
                bounds[0x0]=0;
                bounds[0x1]=0;
                bounds[0x2]=0;
                bounds[0x3]=0;
                return;
            }
            int width;
            int height;
            if((this.flags&0x400)!=0){
                index<<=3;
                offX=(short)((partData[index++]&0xff)|(((partData[index++]&0xff)<<8)));
                offY=(short)((partData[index++]&0xff)|(((partData[index++]&0xff)<<8)));
                width=((partData[index++]&0xff))+(((partData[index++]&0xff)<<8));
                height=((partData[index++]&0xff))+(((partData[index]&0xff)<<8));
            }else{
                index<<=2;
                offX=partData[index++];
                offY=partData[index++];
                width=partData[index++]&0xff;
                height=partData[index]&0xff;
            }
            // Unflipped, offset 3 and width 10 at x 0 give left 3 and right 13; with flip bit 0x1
            // set, x becomes 13, giving -13 to -3.
            if((flags&0x1)!=0){
                x+=(offX+width);
            }else{
                x-=offX;
            }
            if((flags&0x2)!=0){
                y+=offY+height;
            }else{
                y-=offY;
            }
            bounds[0x0]=(-x);
            bounds[0x1]=(-y);
            bounds[0x2]=(bounds[0]+width);
            bounds[0x3]=(bounds[1]+height);
        }else{
            // minX and minY start at 0, so the union always includes the origin. In this branch
            // offX and offY hold the union's width and height so far. For example, module boxes
            // 2..12 and then -4..6 give minX -4 and width 16.
            int minX=0;
            int minY=0;
            offX=0;
            offY=0;
            int count;
            for(count=partCounts[part]&0xff,piece=0;piece<count;piece++){
                computePieceBounds(bounds,part,piece);
                if(bounds[0x0]<minX){
                    offX=(minX+offX)-bounds[0x0];
                    minX=bounds[0x0];
                }
                if(bounds[0x1]<minY){
                    offY=(minY+offY)-bounds[0x1];
                    minY=bounds[0x1];
                }
                if(bounds[0x2]>minX+offX){
                    offX=bounds[0x2]-minX;
                }
                if(bounds[0x3]>minY+offY){
                    offY=bounds[0x3]-minY;
                }
            }
            if((flags&0x1)!=0){
                x+=(minX+offX);
            }else{
                x-=minX;
            }
            if((flags&0x2)!=0){
                y+=minY+offY;
            }else{
                y-=minY;
            }
            bounds[0x0]=(-x);
            bounds[0x1]=(-y);
            bounds[0x2]=(bounds[0]+offX);
            bounds[0x3]=(bounds[1]+offY);
        }

        // Bounds are scaled by scaleX/scaleY percent with truncating division (10 at 150 becomes
        // 15). This happens only when screenIndex is below 9 and that screen's type is not 4.
        // Nested layoutFrame calls scale their own result before it is merged.
        if(Game.screenIndex<0x9&&Game.screenTypes[Game.screenIndex]!=0x4){
            if(scaleX!=100||scaleY!=100){
                bounds[0x0]=(bounds[0]*scaleX/0x64);
                bounds[0x1]=(bounds[1]*scaleY/0x64);
                bounds[0x2]=(bounds[0x2]*scaleX/0x64);
                bounds[0x3]=(bounds[0x3]*scaleY/0x64);
            }
        }
    }

    /**
     * Module flag bit 0x10 marks a nested part, whose full union is measured at the origin with no
     * flip. Otherwise the box is the module offset plus the referenced frame's size.
     */
    private void computePieceBounds(int[] bounds,int part,int piece){
        int index=(int)((partStart[part]+piece)<<2);
        final int w=(int)(moduleData[index+0x3]&0xff);
        int f=(int)(moduleData[index]&0xff)|((w&0xc0)<<2);
        if((w&0x10)!=0x0){
            layoutFrame(bounds,f,-1,0x0,0x0,0x0);
        }else{
            bounds[0x0]=getPieceOffsetX(part,piece);
            bounds[0x1]=getPieceOffsetY(part,piece);
            bounds[0x2]=(bounds[0x0]+getPieceWidth(part,piece));
            bounds[0x3]=(bounds[0x1]+getPieceHeight(part,piece));
        }
    }

    final int getLineSpan(){
        // This sum is the line pitch used by layoutText and by '^' line breaks.
        return ascent+descent;
    }

    final void setLeading(int l){
        // Only ascent changes, so the pitch becomes l plus descent; the defaults give 5 + 24 = 29.
        ascent=l;
    }

    final int getBaseHeight(){
        // measureText uses frame 1's height as the height of a single line.
        return (heights[0x1]&0xffff);
    }

    final void getFrameBounds(int[] bounds,int frame){
        // The box sits at the origin and is unscaled.
        bounds[0x0]=0;
        bounds[0x1]=0;
        bounds[0x2]=(widths[frame]&0xffff);
        bounds[0x3]=(heights[frame]&0xffff);
    }

    final void measureText(String text){
        // The results go into the static maxWidth and totalHeight. Only the range lineStart to
        // lineEnd is measured when those are non-negative, as layoutText sets them; otherwise the
        // whole string is. For example, with no fixed width, spacing 1 and advances 5 and 6, "ab"
        // gives a width of 13.
        maxWidth=0;
        totalHeight=getBaseHeight();
        int w=0;
        int i=0;
        if(lineStart>=0){
            i=lineStart;
        }
        int n=text.length();
        if(lineEnd>=0){
            n=(lineEnd);
        }
        while(i<n){
            int c=text.charAt(i++)&0xffff;
            // Character 32 advances by glyph 0's width, '^' (94) starts a new line, and the braces
            // 123 and 125 are palette markers with no width.
            if(c==32){
                w+=(charSpacing+(fixedCharWidth!=-1?fixedCharWidth:getCharAdvance(0)));
            }else if(c==94){
                if(w>maxWidth){
                    maxWidth=w;
                }
                w=0;
                totalHeight+=(ascent*1+descent);
            }else if(c==123||c==125){
                continue;
            }else{
                c=mapChar(c);
                if(c>=partCounts.length){
                    c=31;
                }
                w+=(charSpacing+(fixedCharWidth!=-1?fixedCharWidth:getCharAdvance(c))+getExtraSpacing());
            }
        }
        if(w>maxWidth){
            maxWidth=w;
        }
    }

    final void drawText(Graphics g,String text,int x,int y,int anchor){
        // A limit of -1 means the static lineEnd is never clamped.
        drawTextBody(g,text,x,y,-1,anchor);
    }

    final int wrapText(Graphics g,String name,int x,int y,int width,int start,int end,int anchor,int mode){
        // The arguments shift positions: start becomes layoutText's first-line index, end becomes
        // its line count, the character limit is -1, and anchor becomes the baseline bits.
        return layoutText(g,name,x,y,width,start,end,-1,anchor,mode);
    }

    /**
     * Splits name into lines no wider than width and records each line's end index in bufferVal,
     * which has room for 200 lines. Mode 0 draws all lines, 2 draws `start` lines from line
     * `offset`, 3 returns the line count, 4 the widest line, 5 the end index of the range's last
     * line, and any other mode the block height.
     */
    private int layoutText(Graphics g,String name,int x,int y,int width,int offset,int start,int end,int baseline,int mode){
        int m=0;
        int i=0;
        int key;
        int N=name.length();
        final int[]bufferVal=new int[200];
        int w=0;
        int lastSpaceW=0;
        int maxW=0;
        boolean endState=false;
        while(i<N){
            key=name.charAt(i)&0xffff;
            // A space only remembers the width before it and its index in the current slot; m is
            // not advanced, so a later space on the same line overwrites it. That slot becomes the
            // break point if the line overflows.
            if(key==32){
                endState=false;
                lastSpaceW=w;
                bufferVal[m]=i;
                if(w>maxW){
                    maxW=w;
                }
                w+=(charSpacing+(fixedCharWidth!=-1?fixedCharWidth:getCharAdvance(0)));
            }else if(key==94){
                endState=false;
                if(w>maxW){
                    maxW=w;
                }
                w=0;
                lastSpaceW=0;
                bufferVal[m++]=i;
            }else if(key==123||key==125){
                i++;
                continue;
            }else{
                key=mapChar(key);
                if(key>=partCounts.length){
                    key=31;
                }
                w+=(charSpacing+(fixedCharWidth!=-1?fixedCharWidth:getCharAdvance(key))+getExtraSpacing());
                if(w>width){
                    w=(w-lastSpaceW-charSpacing);
                    lastSpaceW=0;
                    m++;
                    if(w>maxW){
                        maxW=w;
                        endState=true;
                    }
                }
            }
            i++;
        }
        // When the last overflow set a new maximum and no space or '^' came after it, one line is
        // dropped from the count, as long as more than one exists.
        if(endState){
            if(m>0x1){
                m--;
            }
        }
        // The closing entry N ends the last line, so m now equals the line count.
        bufferVal[m++]=N;
        if(w>maxW){
            maxW=w;
        }
        // h spans the lines minus one ascent; three lines at the default pitch give 29*3 - 5 = 82.
        final int lineheight=ascent+descent;
        final int h;
        if(mode==0x2||mode==0x3){
            h=lineheight*(start)-ascent;
        }else{
            h=lineheight*m-ascent;
        }
        if(mode==0x0||mode==0x2){
            // Bit 0x2 centres the block vertically on y and bit 0x20 puts its bottom at y. Mode 2
            // uses its requested line count for h.
            if((baseline&0x2)!=0x0){
                y-=(h>>1);
            }else if((baseline&0x20)!=0x0){
                y-=h;
            }
            if(mode==0x0){
                offset=0x0;
                start=m;
            }
            i=offset;
            int tempY;
            int s;
            int original;
            final int oldPal=currentPalette;
            // Lines offset up to the lesser of offset+start and m are drawn, and a line whose y
            // falls outside 0 to 360 is skipped.
            while(i<((offset+start)>m?m:(offset+start))){
                if((tempY=y+((i-offset)*lineheight))<0||tempY>360){
                    i++;
                    continue;
                }
                // The static range tells drawTextBody which part of name to draw; each line begins
                // one character after the previous break character.
                lineStart=(i>0x0?bufferVal[i-0x1]+0x1:0x0);
                lineEnd=(bufferVal[i]);
                // A '~' splits the line into a left-aligned and a right-aligned part
                if((s=name.indexOf("~",lineStart))>-0x1&&s<lineEnd){
                    original=lineEnd;
                    lineEnd=(s);
                    // drawTextBody applies no shift for anchor 20, while anchor 24 has bit 8 set
                    // and right-aligns the second part at x 0x26c.
                    drawText(g,name,0x14,y+((i-offset)*lineheight),20+0x0);
                    lineStart=(s+0x1);
                    lineEnd=(original);
                    drawText(g,name,0x26c,y+((i-offset)*lineheight),24);
                }else{
                    // The character limit is passed only when it falls before this line's end. The
                    // anchor keeps bits 1, 4 and 8, forces 16, and drops the vertical bits 2 and
                    // 32, because vertical placement was already applied above.
                    drawTextBody(g,name,x,y+((i-offset)*lineheight),end>lineEnd?-0x1:end,baseline&0xd|16);
                }
                i++;
            }
            // This restores the palette that '{' and '}' markup may have switched, and resets the
            // static range so later calls cover the whole string.
            currentPalette=oldPal;
            lineStart=-0x1;
            lineEnd=-0x1;
        }else if(mode==0x5){
            int result=0;
            i=offset;
            // The loop leaves result at bufferVal of the range's last line, which is the character
            // index where that line ends.
            while(i < (offset+start>m?m:offset+start)){
                result=(int)(bufferVal[i]);
                i++;
            }
            return result;
        }
        if(mode==0x2||mode==0x3){
            return m;
        }
        if(mode==0x4){
            return maxW;
        }
        return h;
    }

    final void drawTextLine(Graphics g,String text,int x,int y,int w,int anchor){
        wrapText(g,text,x,y,w,-0x1,-0x1,anchor,0x0);
    }

    final void drawTextRow(Graphics g,String text,int x,int y,int anchor){
        // The wrap width is fixed at 640.
        wrapText(g,text,x,y,640,-0x1,-0x1,anchor,0x0);
    }

    final int measureWidth(String text,int w){
        // Mode 1 makes layoutText return the block height h for the wrapped text.
        return wrapText(null,text,0x0,0x0,w,-0x1,-0x1,0x14,0x1);
    }

    final int countLines(String text,int w){
        // Mode 3 returns m, the number of wrapped lines.
        return wrapText(null,text,0x0,0x0,w,-0x1,-0x1,20,0x3);
    }

    final int getLineOffset(String text,int w,int start,int end){
        // start and end become the first line index and line count; the result is the end index of
        // the last line in that range.
        return wrapText(null,text,0,0,w,start,end,20,0x5);
    }

    final void drawWrapped(Graphics G,String name,int x,int y,int w,int start,int end,int offset,int baseline){
        // start is the first line, end the number of lines, and offset the character limit; mode 2
        // draws those lines and its returned count is discarded.
        layoutText(G,name,x,y,w,start,end,offset,baseline,0x2);
    }

    private void drawTextBody(Graphics g,String text,int x,int y,int limit,int mode){
        // Mask 43 tests the alignment bits: 8 right-aligns and 1 centres horizontally, while 32
        // bottom-aligns and 2 centres vertically. The shifts use measureText's totals for the
        // current range.
        if((mode&43)!=0){
            measureText(text);
            if((mode&8)!=0){
                x-=maxWidth;
            }else if((mode&1)!=0){
                x-=maxWidth>>1;
            }
            if((mode&32)!=0){
                y-=totalHeight;
            }else if((mode&2)!=0){
                y-=totalHeight>>1;
            }
        }
        int startX=(x);
        // A positive limit clamps the static lineEnd itself.
        if(limit>0&&lineEnd>limit){
            lineEnd=(limit);
        }
        int i=0;
        if(lineStart>=0){
            i=lineStart;
        }
        int n=text.length();
        if(lineEnd>=0){
            n=lineEnd;
        }
        while(i<n){
            int c=text.charAt(i++)&0xffff;
            if(c==32){
                x+=charSpacing+(fixedCharWidth!=-1?fixedCharWidth:getCharAdvance(0x0));
            }else if(c==94){
                x=(startX);
                y+=(ascent*1+descent);
            }else if(c==123){
                currentPalette=1;
                highlighted=(true);
            }else if(c==125){
                currentPalette=0;
                highlighted=(false);
            }else{
                c=mapChar(c);
                if(c>=partCounts.length){
                    c=31;
                }
                // With a fixed cell width the glyph is centred in the cell. For a cell of 10 and
                // an advance of 6, x moves 2 before drawing and 8 plus spacing after, so the cell
                // totals 10.
                if(fixedCharWidth!=-1){
                    x+=((fixedCharWidth-getCharAdvance(c))/0x2);
                }
                drawFrame(g,c,x,y,0x0,0x0,0x0);
                x+=(charSpacing+((fixedCharWidth!=-1?fixedCharWidth-((fixedCharWidth-getCharAdvance(c))/0x2):getCharAdvance(c)))+getExtraSpacing());
            }
        }
    }

    /**
     * The first argument indexes pieceStart, so it is an animation frame. The piece's dx/dy is
     * added when the matching flip bit is set, and the part is drawn at x minus the result. With
     * dx 3 and no flip it lands at x+3; flipped, at x-3.
     */
    final void drawPiece(Graphics g,int palette,int pieceIndex,int x,int y,int flags,int offX,int offY){
        int tempOffX=0;
        int tempOffY=0;
        int offset=(int)(pieceStart[palette]+pieceIndex)*5;
        int f=(int)(pieceData[offset+0x0]&0xff)|(int)(((pieceData[offset+0x4])&0xc0)<<2);
        if((flags&0x1)!=0){
            tempOffX=offX+pieceData[offset+0x2];
        }else{
            tempOffX=offX-pieceData[offset+0x2];
        }
        if((flags&0x2)!=0){
            tempOffY=offY+pieceData[offset+0x3];
        }else{
            tempOffY=offY-pieceData[offset+0x3];
        }
        drawFrame(g,f,x-tempOffX,y-tempOffY,flags^(pieceData[offset+0x4]&0xf),tempOffX,tempOffY);
    }

    final void drawFrame(Graphics g,int palette,int x,int y,int piece,int pieceIndex,int flags){
        // Every module of the part is drawn in stored order, so later modules paint over earlier
        // ones. The fifth argument carries the transform bits.
        int w=partCounts[palette]&0xff;
        int i=0;
        while(i<w){
            drawPieceScaled(g,palette,i,x,y,piece,pieceIndex,flags);
            i++;
        }
    }

    private void drawPieceScaled(Graphics g,int palette,int pieceIndex,int x,int y,int piece,int offX,int pieceOffsetX){
        int lastPiece=(int)(partStart[palette]+pieceIndex)<<2;
        final int w=(int)(moduleData[lastPiece+0x3]&0xff);
        int index=(int)(moduleData[lastPiece]&0xff)|((w&0xc0)<<2);

        // Module offsets are scaled under the same screen test as layoutFrame. Flip bits negate
        // them, and nested parts (flag 0x10) recurse with XORed transform bits.
        int offX2=moduleData[lastPiece+0x1];
        int offY=moduleData[lastPiece+0x2];
        if(Game.screenIndex<0x9&&Game.screenTypes[Game.screenIndex]!=0x4){
            if(scaleX!=100||scaleY!=100){
                offX2=(offX2*scaleX/0x64);
                offY=(offY*scaleY/0x64);
            }
        }
        if((piece&0x1)!=0){
            x-=offX2;
        }else{
            x+=offX2;
        }
        if((piece&0x2)!=0){
            y-=offY;
        }else{
            y+=offY;
        }
        if((w&0x10)!=0x0){
            drawFrame(g,index,x,y,piece^(w&0xf),offX,pieceOffsetX);
        }else{
            final int pieceW=(int)(widths[index]&0xffff);
            final int pieceH=(int)(heights[index]&0xffff);
            if(Game.screenIndex<0x9&&Game.screenTypes[Game.screenIndex]!=0x4){
                if(scaleX!=100||scaleY!=100){
                    // When flipped, the frame is moved back by its own (scaled) size so it fills
                    // the mirrored area. For example, offset 4 and width 10 flipped on x draw at
                    // x-4-10.
                    drawFrameImage(g,index,x-((piece&0x1)!=0?pieceW*scaleX/0x64:0),y-((piece&0x2)!=0?pieceH*scaleY/0x64:0),piece^(w&0xf));
                    return;
                }
            }
            drawFrameImage(g,index,x-((piece&0x1)!=0?pieceW:0),y-((piece&0x2)!=0?pieceH:0),piece^(w&0xf));
        }
    }

    final void drawFrameImage(Graphics G,int index,int x,int y,int row){
        // Draws outside x above 640, or y outside -20 to 360, are skipped unless the target is
        // Game.bufferGraphics.
        if(G!=Game.bufferGraphics&&(x>640||y<-0x14||y>360)){
            return;
        }
        if(this==Game.sprites[0x23] && !Settings.enabled && index<0x7){
            return;
        }
        // Transform bit 0x4 swaps width and height for the rectangle kinds.
        if(frameKinds[index]==0x2){
            final int w=(int)(widths[index]&0xffff);
            final int h=(int)(heights[index]&0xffff);
            G.setColor(colors[index]);
            if((row&0x4)!=0){
                G.fillRect(x,y,h,w);
            }else{
                G.fillRect(x,y,w,h);
            }
            return;
        }
        if(frameKinds[index]==0x1){
            final int w=(int)(widths[index]&0xffff);
            final int h=(int)(heights[index]&0xffff);
            G.setColor(colors[index]);
            if((row&0x4)!=0){
                G.drawRect(x,y,h,w);
            }else{
                G.drawRect(x,y,w,h);
            }
            return;
        }
        if(frameKinds[index]!=0x0){
            return;
        }
        int w=(int)(widths[index]&0xffff);
        int h=(int)(heights[index]&0xffff);
        if(w<=0||h<=0){
            return;
        }
        Image i=null;
        // Without per-palette images, a frame comes from the static ring cache for this sprite's
        // cache slot. The key is cacheBase + currentPalette*frameCount + frame. For example, with
        // base 20 and 10 frames, palette 1 frame 3 gives key 33.
        if(cachedImages==null||cachedImages[currentPalette]==null){
            if(cacheSlot>=0x0){
                final int z=index;
                index=(index+cacheBase)+currentPalette*frameCount;
                if(imageCache[cacheSlot][index]==null){
                    // Evict the oldest entry of this ring buffer slot
                    final int k=cacheNext[cacheSlot];
                    if(cacheKeys[cacheSlot][k]>=0x0){
                        imageCache[cacheSlot][(int)(cacheKeys[cacheSlot][k])]=null;
                    }
                    cacheKeys[cacheSlot][k]=((short)(index));
                    // The write position wraps at the slot's size, so the entry written longest
                    // ago is replaced first.
                    cacheNext[cacheSlot]=((cacheNext[cacheSlot]+1)%cacheSize[cacheSlot]);
                    final int[] data;
                    if((data=decodePixels(z,row))==null){
                        return;
                    }
                    imageCache[cacheSlot][index]=Image.createRGBImage(data,w,h,hasAlpha);
                }
                i=imageCache[cacheSlot][index];
            }
        }else{
            // In embedded-image mode each palette holds a single image.
            if((flags&0x20000000)!=0){
                i=cachedImages[currentPalette][0x0];
            }else{
                i=cachedImages[currentPalette][index];
            }
        }
        if(i==null){
            final int[] data;
            if((data=decodePixels(index,row))==null){
                return;
            }
            // A frame entirely above or left of the screen is skipped, except when scaling is
            // active on a screen whose type is not 4.
            if(w+x<=0||h+y<=0){
                if(Game.screenIndex>=0x9||Game.screenTypes[Game.screenIndex]==0x4||(scaleX==100&&scaleY==100)){
                    return;
                }
            }
            // Every pixel not equal to keyColor is blended as 70% of its channel plus a fixed
            // offset, capped at 255, with the alpha field as its alpha. For example, red 255 gives
            // (17850 + 2370)/100 = 202.
            if(tinted){
                for(int r=0; r<data.length; r++){
                    int red;
                    int blue;
                    int green;
                    if((blue=data[r])!=keyColor){
                        red=(((data[r]>>16)&0xff)*70+2370)/100;
                        green=(((data[r]>>8)&0xff)*70+5670)/100;
                        blue=((data[r]&0xff)*70+6420)/100;
                        blue=((((int)(((blue>0xff?0xff:(int)(blue&0xff))|((red>0xff?0xff:(int)(red&0xff))<<16)|((green>0xff?0xff:(int)(green&0xff))<<8))|0xff000000))&0xffffff));
                        data[r] = (blue|(alpha<<24));
                    }
                }
                G.drawRGB(data,0,w,x,y,w,h,hasAlpha);
                return;
            }
            int offset=0;
            int scanLen=w;
            // On a type-4 screen a non-zero dirty shifts the draw by half the frame size. dirty
            // and both scales are then reset to their defaults.
            if(Game.screenIndex<0x9&&Game.screenTypes[Game.screenIndex]==0x4){
                if(dirty!=0){
                    x+=(int)(w>>1);
                    y+=(int)(h>>1);
                }
                dirty=(0);
                scaleY=(100);
                scaleX=(100);
            }
            if(scaleX!=100||scaleY!=100){
                scaleY=(100);
                scaleX=(100);
            }
            // A non-zero dirty only logs -1 and draws nothing.
            if(dirty!=0){
                logData(-0x1);
                return;
            }
            if(scaleX==100&&scaleY==100){
                try{
                    // Rows above the screen are skipped by advancing into the data. For example, y
                    // -3 with w 10 starts at index 30 with 3 fewer rows. scanLen keeps the
                    // original row width.
                    if(y<0x0){
                        offset-=(y*w);
                        h+=y;
                        y=0x0;
                    }
                    if(x<0x0){
                        offset-=x;
                        w+=x;
                        x=0x0;
                    }
                    G.drawRGB(data,offset,scanLen,x,y,w,h,hasAlpha);
                }catch(Exception e){
                    e.printStackTrace();
                }
                return;
            }
            int scale=0;
            if((scale=scaleX)!=scaleY){
                scale=-0x1;
            }
            logData(scale);
            return;
        }
        // imH receives the image width and imW its height. In embedded-image mode the source
        // region is the frame's offset and size within the single image.
        int imH=(int)(w=i.getWidth());
        int imW=(int)(h=i.getHeight());
        int j=0;
        int z=0;
        if((this.flags&0x20000000)!=0){
            j=(int)(offsetX[index]&0xff);
            z=(int)(offsetY[index]&0xff);
            imH=(int)(widths[index]&0xffff);
            imW=(int)(heights[index]&0xffff);
        }


        if(Game.screenIndex<0x9&&Game.screenTypes[Game.screenIndex]==0x4){
            if(dirty!=0){
                x+=(int)(imH>>1);
                y+=(int)(imW>>1);
            }
            dirty=(0);
            scaleY=(100);
            scaleX=(100);
        }
        if(scaleX!=100||scaleY!=100){
            scaleY=(100);
            scaleX=(100);
        }
        if(dirty!=0){
            logImage(-0x1);
            return;
        }
        if(scaleX==100&&scaleY==100){
            // Bit 0x1 alone maps to drawRegion transform 2 and bit 0x2 alone to 1; both map to 3
            // and neither to 0. Anchor 0 places the region by its top-left corner.
            if((row&0x1)!=0x0){
                if((row&0x2)!=0x0){
                    G.drawRegion(i,j,z,imH,imW,0x3,x,y,0x0);
                }else{
                    G.drawRegion(i,j,z,imH,imW,0x2,x,y,0x0);
                }
            }else{
                if((row&0x2)!=0x0){
                    G.drawRegion(i,j,z,imH,imW,0x1,x,y,0x0);
                }else{
                    G.drawRegion(i,j,z,imH,imW,0x0,x,y,0x0);
                }
            }
            return;
        }
        int scale=0;
        if((scale=scaleX)!=scaleY){
            scale=-0x1;
        }
        logImage(scale);
    }

    // Decodes a frame into the shared pixel buffer; the compression id selects the encoding.
    final int[] decodePixels(int index,int row){
        // The result is the shared static pixelBuffer, which holds 25600 pixels, so it is
        // overwritten by the next decode. w*h must fit in it.
        if((pixelData==null)||(pixelOffsets==null)){
            return null;
        }
        final int w=(int)(widths[index]&0xffff);
        final int h=(int)(heights[index]&0xffff);
        final int[] buffer=pixelBuffer;
        final int[] palette;
        if((palette=palettes[currentPalette])==null){
            return null;
        }
        final byte[] data=pixelData;
        int p=pixelOffsets[index];
        int i=0;
        final int size=w*h;
        if(compression==0x64f0){
            while(i<size){
                // Each byte gives palette index k&indexMask and k>>indexShift extra copies. With
                // 16 colours, byte 0x23 writes colour 3 three times.
                final int k=data[p++]&0xff;
                final int colour=palette[k&indexMask];
                int n=(int)k>>indexShift;
                do{
                    buffer[i++] = colour;
                }
                while((n--)>0);
            }
        }else if(compression==0x27f1){
            while(i<size){
                int k;
                // A byte above 0x7f means a run of (k-0x80) copies of the next byte's colour; for
                // example 0x85 0x02 gives five pixels of colour 2. A lower byte is one literal
                // index.
                if((k=data[p++]&0xff)>0x7f){
                    final int colour=palette[data[p++]&0xff];
                    k-=0x80;
                    while((k--)>0){
                        buffer[i++] = colour;
                    }
                }else{
                    buffer[i++]=palette[k];
                }
            }
        }else if(compression==0x56f2){
            while(i<size){
                int k;
                // The reverse scheme: a byte above 0x7f is followed by k-0x80 literal indices,
                // while a lower byte repeats the next colour k times. For example, 0x03 0x07 gives
                // three pixels of colour 7.
                if((k=data[p++]&0xff)>0x7f){
                    k-=0x80;
                    while((k--)>0){
                        buffer[i++]=palette[data[p++]&0xff];
                    }
                }else{
                    final int colour=palette[data[p++]&0xff];
                    while((k--)>0){
                        buffer[i++] = colour;
                    }
                }
            }
        }else if(compression==0x1600){
            // Packed formats come next: two 4-bit indices per byte (high nibble first), then four
            // 2-bit, then eight 1-bit (most significant bit first), and finally one byte per
            // pixel.
            while(i<size){
                buffer[i++]=palette[(data[p]>>4)&0xf];
                buffer[i++]=palette[data[p]&0xf];
                p++;
            }
        }else if(compression==0x400){
            while(i<size){
                buffer[i++]=palette[(data[p]>>6)&3];
                buffer[i++]=palette[(data[p]>>4)&3];
                buffer[i++]=palette[(data[p]>>2)&3];
                buffer[i++]=palette[data[p]&3];
                p++;
            }
        }else if(compression==0x200){
            while(i<size){
                buffer[i++]=palette[(data[p]>>7)&1];
                buffer[i++]=palette[(data[p]>>6)&1];
                buffer[i++]=palette[(data[p]>>5)&1];
                buffer[i++]=palette[(data[p]>>4)&1];
                buffer[i++]=palette[(data[p]>>3)&1];
                buffer[i++]=palette[(data[p]>>2)&1];
                buffer[i++]=palette[(data[p]>>1)&1];
                buffer[i++]=palette[data[p]&1];
                p++;
            }
        }else if(compression==0x5602){
            while(i<size){
                buffer[i++]=palette[data[p++]&0xff];
            }
        }
        // Flips are applied here only for sprites without a cache slot. Bit 0x1 swaps columns i
        // and last in every row, and bit 0x2 swaps whole rows from the top and bottom inward.
        if(cacheSlot<0x0){
            final int rowSpan=w;
            if((row&0x1)!=0){
                int last=(int)(rowSpan-0x1);
                i=0;
                while(i<last){
                    int j=0;
                    while(j<size){
                        final int b=buffer[j+i];
                        buffer[j+i]=buffer[j+last];
                        buffer[j+last]=b;
                        j+=rowSpan;
                    }
                    i++;
                    last--;
                }
            }

            if((row&0x2)!=0){
                int b2=0;
                int r=(int)((h-0x1)*rowSpan);
                while(b2<r){
                    int q=0;
                    while(q<rowSpan){
                        final int b=buffer[b2+q];
                        buffer[b2+q]=buffer[r+q];
                        buffer[r+q]=b;
                        q++;
                    }
                    b2+=rowSpan;
                    r-=rowSpan;
                }
            }
        }
        return buffer;
    }

    public static void initCache(int index,int cacheSize){
        // A negative size takes the slot's total reserved key count, so every image fits and
        // nothing is evicted. Every beginCache call for the slot must come before this call,
        // because imageCache is sized from cacheUsed. Keys of -1 mark empty ring positions.
        if(cacheSize<0){
            cacheSize=cacheUsed[index];
        }
        SpriteFont.cacheSize[index]=cacheSize;
        cacheKeys[index]=new short[cacheSize];
        for(int row=0; row<cacheKeys[index].length; row++){
            cacheKeys[index][row]=-1;
        }
        imageCache[index]= new Image[cacheUsed[index]];
    }

    final void beginCache(int index){
        // Reserves paletteCount*frameCount consecutive keys in the slot and starts using it. For
        // example, a sprite with 2 palettes and 10 frames gets base 0 and leaves 20 used, so the
        // next sprite starts at 20.
        cacheBase=cacheUsed[index];
        cacheUsed[index] += paletteCount * frameCount;
        cacheSlot=index;
    }

    private static void logImage(int value){
        // The value printed is the shared scale, or -1 for a pending dirty draw or unequal scales.
        System.out.println(new StringBuffer()
                .append("-------------------------------------------------------------->>>DrawResizedImage: IMage: ")
                .append(value).toString());
    }

    private static void logData(int value){
        System.out.println(new StringBuffer()
                .append("-------------------------------------------------------------->>>DrawResizedImage: data: ")
                .append(value).toString());
    }

    /**
     * The four cache slots: imageCache maps key to Image, cacheKeys is the ring of keys in
     * insertion order, cacheNext is the next ring position to write, and cacheUsed counts the keys
     * reserved by beginCache.
     */
    static Image[][] imageCache=new Image[0x4][];
    static short[][] cacheKeys=new short[0x4][];
    static int[] cacheUsed=new int[0x4];
    static int[] cacheNext=new int[0x4];
    static int[] cacheSize=new int[0x4];
    static int maxWidth;
    static int totalHeight;
    public int currentPalette;
    /**
     * The character range drawn or measured by drawTextBody and measureText; -1 at either end
     * means the whole string on that side.
     */
    static int lineStart=-1;
    static int lineEnd=-1;
    static int[] pixelBuffer=new int[25600];
    short compression;
    /**
     * Used only by the run-length format chosen in load: the mask selects the palette index and
     * the shift gives the repeat count.
     */
    int indexMask;
    int indexShift;
    int frameCount;
    byte[] offsetX;
    byte[] offsetY;
    short[] widths;
    short[] heights;
    /**
     * Per frame: 0 means a bitmap, 1 an outlined rectangle and 2 a filled rectangle, each in
     * colors.
     */
    byte[] frameKinds;
    int[] colors;
    byte[] partCounts;
    short[] partStart;
    /**
     * Prefix sums of rectangle counts per part, one entry longer than the part count.
     */
    short[] partPrefix;
    byte[] partData;
    short[] moduleData;
    byte[] pieceCounts;
    short[] pieceStart;
    byte[] pieceData;

    int paletteCount;
    int atlasSize;
    int[][] palettes;
    byte[] pixelData;
    int[] pixelOffsets;
    byte[] atlasData;
    Image[][] cachedImages;
    /**
     * The load flags word; layoutFrame and drawFrameImage read it as this.flags because a
     * parameter named flags hides it.
     */
    int flags;
    public boolean tinted;
    public int alpha;
    /**
     * Scales in percent; 100 means unscaled.
     */
    int scaleX=100;
    int scaleY=100;
    int keyColor;
    boolean hasAlpha;
    int cacheBase;
    /**
     * The static cache slot in use, or -1 for none; -1 also enables flips in decodePixels.
     */
    int cacheSlot=-1;
    /**
     * Static, so a fixed cell width set here applies to every instance; -1 turns it off.
     */
    static int fixedCharWidth=-1;
    private int ascent=5;
    private int descent=24;
    int charSpacing=0;
    /**
     * A non-zero value on a type-4 screen shifts the next bitmap draw by half its size; elsewhere
     * it suppresses that draw.
     */
    int dirty=0;
    boolean highlighted;
}
