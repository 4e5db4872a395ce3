/*
 * Loads a packed bitmap font from a classpath resource and draws its glyphs onto an MIDP Graphics.
 * load parses a header and per-character records into parallel arrays of character codes, widths
 * and packed pixel bytes. Drawing finds a character's index, unpacks its bits into the shared
 * pixels buffer using the current color and shadow color, then blits that buffer. load must
 * succeed before any draw call, and each draw overwrites the buffer left by the previous one.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
   // Bitmap font
   
   static final int[] palette = { 0x00FFFFFF, 0x00000000, 0x00FF0000, 0x00FFFFFF, 0x000000FF, 0x00FFFFFF };

   /**
    * Glyph height in pixels, read from the resource and shared by every glyph.
    */
   public int height = 0;
   public int color = 0xFF000000;

   public int shadowColor = 0xFF000000;
   /**
    * When false, shadow-coded pixels render transparent.
    */
   public boolean shadowEnabled = true;

   private int charCount = 0;
   /**
    * chars, widths and glyphBits are parallel arrays indexed by position in the font file; charSet
    * holds chars as a String for lookup.
    */
   private char[] chars = null;
   private String charSet;
   /**
    * Scratch buffer of height*height*2 entries, enough for any glyph no wider than twice its
    * height.
    */
   private int[] pixels = null;
   private byte[] widths = null;
   private byte[][] glyphBits = null;

   private int bitsPerPixel = 1;
   /**
    * byteShift is log2 of pixels per byte, pixelMask picks a pixel's slot in its byte, maskShift
    * turns that slot into a bit offset, and valueMask extracts the pixel value.
    */
   private int byteShift = 0;
   private int pixelMask = 0;
   private int valueMask = 0;
   private int maskShift = 0;

   public BitmapFont() {}

   public BitmapFont(String filename) {
      load(filename);
   }

   public final boolean load(String name) {
      if (name.charAt(0) != '/') {
         name = "/"+name;
      }
      
      try {
         InputStream in = "".getClass().getResourceAsStream(name);
         if (in != null) {
            int bt;

            // Header layout: little-endian 16-bit character count, then a height byte and a
            // bits-per-pixel byte.
            charCount = in.read();
            if (charCount == -1) return false;

            bt = in.read();
            if (bt == -1) return false;
            charCount |= bt << 8;

            chars = new char[charCount];
            widths = new byte[charCount];
            glyphBits = new byte[charCount][];

            height = in.read();
            if (height == -1) return false;
            pixels = new int[height*height*2];

            bitsPerPixel = in.read();
            // A value of 1 gives shift 3 (8 pixels per byte); any other value selects 2-bit mode
            // with shift 2 (4 pixels per byte).
            byteShift = 4-bitsPerPixel;
            if (bitsPerPixel == 1) {
               pixelMask = 7;
               valueMask = 1;
               maskShift = 0;
            } else {
               pixelMask = 3;
               valueMask = 3;
               maskShift = 1;
            }

            byte[] buf16 = new byte[2];
            for (int ch = 0; ch < charCount; ch++) {
               bt = in.read(buf16, 0, 2);
               // A short read of one byte is completed with a second read.
               if (bt == 1) bt = in.read(buf16, 1, 1);
               if (bt == -1) return false;
               chars[ch] = (char)((buf16[0]&0xFF) | ((buf16[1]&0xFF) << 8));

               bt = in.read();
               if (bt == -1) return false;
               widths[ch] = (byte)bt;

               // Packed size plus one byte; for example width 5, height 8 at 1 bit gives 40>>3 =
               // 5, plus 1 = 6 bytes.
               int numBytes = 1 + (widths[ch]*height >> byteShift);
               glyphBits[ch] = new byte[numBytes];
               int off = 0;
               while (off < numBytes) {
                  bt = in.read(glyphBits[ch], off, numBytes - off);
                  if (bt == -1) return false;
                  off += bt;
               }
            }
            in.close();
            charSet = new String(chars);
            return true;
         }
      } catch (Exception e) {}

      return false;
   }
   
   public final void setColor(int c) {
      // Alpha is forced opaque so drawRGB with alpha processing shows the color.
      color = c | 0xFF000000;
   }
   
   public final void setShadowColor(int c) {
      shadowEnabled = true;
      shadowColor = c | 0xFF000000;
   }

   public final int drawChar(Graphics g, char ch, int x, int y) {
      // Positions outside 1..239 horizontally or 1..319 vertically draw nothing and report width
      // 0.
      if (x > 239 || y > 319 || x < 1 || y < 1) return 0; // (Font won't fit)
      return drawGlyph(g, ch, x, y, true);
   }

   public final int drawGlyph(Graphics g, char ch, int x, int y, boolean useRgb) {
      int chIndex = charIndex(ch);    // Find index of the character in the set
      if (chIndex == -1) return 0;    // (Character is not in set)
      renderGlyph(chIndex, pixels);   // Fill pixels[] array with full-color data
      
      byte width = widths[chIndex];   // Get the character's width

      if (useRgb) {                   // Draw pixels[] to the canvas
         g.drawRGB(pixels, 0, width, x, y, width, height, true);
      } else {
         try {
            g.drawImage(Image.createRGBImage(pixels, width, height, true), x, y, 0);
         } catch (Exception e) {}
      }

      // Returns the advance width even if image creation failed and nothing was drawn.
      return width;
   }

   public final int getCharWidth(char ch) {
      int chIndex = charIndex(ch);
      if (chIndex == -1) return 0;
      return widths[chIndex];
   }

   private int charIndex(char ch) {
      // indexOf returns the first match, so a duplicated code always uses its first glyph.
      return charSet.indexOf(ch);
   }

   private void renderGlyph(int glyph, int[] dest) {
      int totalPixels = height*widths[glyph]; // height*width = the # of pixels in the glyph
      int bitIndex;                           // Index of the byte holding the pixel
      int bitIndex0;                          // Bit offset of the pixel within that byte
      if (dest == null) dest = new int[totalPixels];

      for (int i = 0; i < totalPixels; i++) {
         // In 2-bit mode, pixel 6 sits in byte 6>>2 = 1, slot 6&3 = 2, bit offset 4, so bits 4 and
         // 5 hold its value.
         bitIndex = i >> byteShift;    // Get the byte that the pixel is located in: glyphBits[glyph][bitIndex]
         bitIndex0 = (i&pixelMask);    // Pixel position within the byte
         bitIndex0 <<= maskShift;      // Scale to a bit offset (doubled in 2-bit mode)

         // Value 1 takes the text color; value 2 takes the shadow color only when shadows are
         // enabled; every other case becomes transparent 0.
         if (((glyphBits[glyph][bitIndex] >> bitIndex0) & valueMask) == 1) {
            dest[i] = color | 0x0F000000;
         } else {
            if (shadowEnabled && (((glyphBits[glyph][bitIndex] >> bitIndex0) & valueMask) == 2)) {
               dest[i] = shadowColor | 0x0F000000;
            } else {
               dest[i] = 0;
            }
         }
      }
   }
}
