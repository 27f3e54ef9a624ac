/*
 * Loads a layered tile map from a binary resource and draws single cells of it through Graphics.
 * readMap fills the image list, the tile entries and the per-layer tile id grids. Drawing looks an
 * id up in the entries, then finds the entry's image by kind, loading it on first use and turning
 * it gray when GameScreen.difficulty is 2. loadMapValues parses a separate text resource into
 * static tables that getMapTileValue uses to turn a tile id into a number. release drops all grids
 * and images, so load must run again before drawing.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap 
{
    /**
     * Static, so every readMap overwrites the tile size for all TileMap objects.
     */
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    
    public TileImage [] tileTypes;
    public Attributes [] tileEntries;
    
    /**
     * Indexed [layer][column][row]; id 0 marks an empty cell.
     */
    public short [][][] tileIds;
    public MapCell [][] layers;
    
    public int mapPixelWidth;
    public int mapPixelHeight;
    
    public int columns;
    public int rows;

    TileImage currentTileType = null;
    int gray;
    
    int [] pixelBuffer;
    public TileMap(String filename)
    {
        //constructor
        readMap(filename);
    }
    
    public TileMap()
    {
        //constructor
    }

    public void load(String filename)
    {
        //load map
        readMap(filename);
    }
    
    /**
     * Stream order: map width and height, tile width and height, image entries, tile entries, then
     * layer grids; a failed read is printed and returns false, leaving the fields partly filled.
     */
    private boolean readMap(String filename)
    {
        try 
        {
            // A missing resource makes the first read throw, and the catch turns that into false.
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(filename));
            
            //map size
            mapPixelWidth = in.readInt();
            mapPixelHeight = in.readInt();
            //tile size
            tileWidth = in.readInt(); 
            tileHeight = in.readInt();
            //grid size in tiles
            columns = mapPixelWidth/tileWidth;
            rows = mapPixelHeight/tileHeight;
            
            //graphics
            int n = in.readInt();
            tileTypes = new TileImage[n];
            
            for(int i =0; i < n; i++) 
            {
                byte type = in.readByte();
                String imagePath = in.readUTF();
                
                TileImage graphic = new TileImage();
                // Only kind and path are kept here; the image itself loads on first use.
                graphic.kind = type;
                graphic.label = imagePath;
                tileTypes[i] = graphic;
                graphic = null;
            }
            
            n = in.readInt();
            tileEntries = new Attributes[n];
            
            for(int i = 0; i < tileEntries.length; i++) 
            {
                short id = in.readShort();
                byte kind = in.readByte();
                
                short srcX = in.readShort();
                short srcY = in.readShort();
                short w = in.readShort();
                short h = in.readShort();
                byte flip = in.readByte();
                byte compositing = in.readByte();
                
                Attributes tile = new Attributes();
                tile.tileId = id;
                tile.typeId = kind;
                
                tile.srcX = srcX;
                tile.srcY = srcY;
                tile.width = w;
                tile.height = h;
                tile.flipMode = flip;
                tile.blendMode = compositing;
                tileEntries[i] = tile;
                tile = null;
            }
            
            n = in.readInt();
            // Within each layer, ids are read column by column: all rows of column 0, then all
            // rows of column 1, and so on.
            tileIds = new short[n][columns][rows];
            for(int i = 0; i < n; i++) 
            {
                for(int j = 0; j < columns; j++) 
                {
                    for(int k = 0; k < rows; k++) 
                    {
                        short id = in.readShort();
                        tileIds[i][j][k] = id;
                        id = 0;
                    }
                }
            }
            
            in.close();
            in = null;
        }
        catch(Exception ex)
        {
            System.out.println(ex.toString());
            return false;
        }
        System.gc();
        return true;
    }

    public void drawTopLayer(Graphics g, int x, int y, int i, int j)
    {
        // The last layer is drawn alone here, while drawAllLayers covers every layer before it.
        drawTile(g, x, y, tileIds[tileIds.length-1][i][j]);
    }

    public void drawAllLayers(Graphics g, int x, int y, int i, int j)
    {
        for(int a=0; a<(tileIds.length-1); a++)
        {
            // Only the bottom layer's empty cells are filled black, so empty upper layers leave
            // what is beneath visible.
            if((a==0) && (tileIds[a][i][j]==0))
            {
                int color ;
                color = g.getColor();
                g.setColor(0,0,0);
                g.fillRect(x,y,tileWidth,tileHeight);
                g.setColor(color);
            }
            drawTile(g, x, y, tileIds[a][i][j]);
        }
    }
    
    /**
     * Returns 0 for the empty id, before loadMapValues has run, or when no map name and image path
     * contain one another. Otherwise it indexes the first matching map's table by the tile's
     * position in its image.
     */
    int getMapTileValue(int tileId)
    {
        if(tileId == 0)
            return 0;
        
        if(mapNames==null)
            return 0;
        
        int value =0;
        Attributes tileEntry = findTileEntry(tileId);
        TileImage tileType = findTileType(tileEntry.typeId);
        
        int nameIdx = -1;
        for(int i=0; i<mapNames.length; i++)
        {
            if((tileType.label.indexOf(mapNames[i])!=-1)||
               (mapNames[i].indexOf(tileType.label)!=-1))
            {
                nameIdx = i;
                break;
            }
        }
        
        if(nameIdx==-1)
            return 0;
        
        int tiles[] = mapTileIndexes[nameIdx];
        
        if(tileType.image == null)
        {
            // Loads the image lazily, as drawTile does, so its width is known below.
            tileType.image = Util.loadImage(tileType.image, tileType.label);
        }
        
        int pw = tileType.image.getWidth();
        int ph = tileType.image.getHeight();
        // Tiles per image row, e.g. a 128 px image with 16 px tiles gives 8.
        int ptw = pw / tileWidth;
        int pth = ph / mapPixelHeight;
        int tx = tileEntry.srcX;
        int ty = tileEntry.srcY;
        // row is taken from srcY and col from srcX, so the index is row * tiles-per-row +
        // column, e.g. srcX 48, srcY 32 on a 128 px image gives 2*8+3 = 19.
        int row = ty / tileHeight;
        int col = tx / tileWidth;
        value = tiles[row*ptw+col];
        
        tileEntry = null;
        tileType = null;
        return value;
    }

    static String mapNames[]=null;
    static int mapTileIndexes[][]=null;
    static void loadMapValues(GameCanvas gameCanvas)
    {
        String dataText = gameCanvas.readTextResource("/option/mapValue.txt");
        int pos =0;
        int startPos =0;
        
        pos = dataText.indexOf("=", dataText.indexOf("@count", startPos));
        startPos = dataText.indexOf("\r\n", pos);
        int nMap = Integer.parseInt(dataText.substring(pos+1, startPos));
        mapNames = new String[nMap];
        mapTileIndexes = new int[nMap][];
        
        for(int i=0; i<nMap; i++)
        {
            pos = dataText.indexOf("=", dataText.indexOf("@mapName=", startPos));
            mapNames[i] = dataText.substring(pos+1, dataText.indexOf("\r\n", pos));
            
            pos = dataText.indexOf("=", dataText.indexOf("@mapTileCount=", pos));
            int mapTileCount = Integer.parseInt(dataText.substring(pos+1, dataText.indexOf("\r\n", pos)));
        
            mapTileIndexes[i] = new int[mapTileCount];
            
            pos = dataText.indexOf("=", dataText.indexOf("@detail=", pos));
            startPos = dataText.indexOf("\r\n", pos);
            String detail = dataText.substring(pos+1, startPos);
            
            int detailTemp =0;
            int count = 0;
            
            for(int j=0; j<mapTileCount; j++)
            {
                // The last entry has no trailing comma, so the end of the detail string closes it.
                int comma = detail.indexOf(",", detailTemp);
                if(comma==-1)
                    comma = detail.length();
                                    
                String tile = detail.substring(detailTemp, comma);
                detailTemp = comma + 1; 
                                    
                int tid=0;
                int n = 0;
                
                // Only the part after the first colon is parsed, e.g. "3:17" stores 17 at position
                // j. Without a colon, indexOf gives -1, so n becomes 0 and the whole entry is
                // parsed.
                n = tile.indexOf(":", n) + 1;
                
                int value = Integer.parseInt(tile.substring(n, tile.length()));
                mapTileIndexes[i][j] = value;
            }
        }
    }

    /**
     * Images reload lazily on the next drawTile or getMapTileValue, and drawTile repeats the gray
     * conversion if difficulty is 2 at that time.
     */
    void clearImages()
    {
        if(tileTypes != null)
            for(int i = 0; i < tileTypes.length; i++)
                tileTypes[i].image = null;
    }

    void release()
    {
        if(tileTypes != null)
        {
            for(int i = 0; i < tileTypes.length; i++)
                tileTypes[i].image = null;
            tileTypes = null;

        }
        tileEntries = null;
        layers = null;

        tileIds = null;
    }

    /**
     * The first image entry whose kind matches is returned; null when none does.
     */
    TileImage findTileType(int id)
    {
        for(int i = 0; i < tileTypes.length; i++)
            if(tileTypes[i].kind == id)
                return tileTypes[i];

        return null;
    }

    Attributes findTileEntry(int id)
    {
        for(int i = 0; i < tileEntries.length; i++)
            if(tileEntries[i].tileId == id)
                return tileEntries[i];

        return null;
    }

    public void drawTile(Graphics g, int x, int y, int idx)
    {
        // Id 0 is the empty cell and draws nothing.
        if(idx == 0)
            return;

        Attributes tile = findTileEntry(idx);
        currentTileType = findTileType(tile.typeId);
        // flipMode and blendMode are combined into one byte for the draw call below.
        byte modifyId = Util.packBits(tile.flipMode, tile.blendMode);	
        if(currentTileType.image == null) 
        {
            currentTileType.image = Util.loadImage(currentTileType.image, currentTileType.label);
            
            // The conversion runs only when an image is first loaded, so images already loaded
            // stay as they were if difficulty changes later.
            if(GameScreen.difficulty==2)
            {
                pixelBuffer = new int[currentTileType.image.getWidth()*currentTileType.image.getHeight()];

                currentTileType.image.getRGB(pixelBuffer, 0, currentTileType.image.getWidth(), 0, 0, currentTileType.image.getWidth(), currentTileType.image.getHeight());

                for (int a=0; a<pixelBuffer.length; a++)
                {
                    int alpha = pixelBuffer[a]>>>24;
                    // Weighted luminance with rounding, e.g. red 128, green 64 and blue 32 give
                    // 38.4 + 37.76 + 3.52 + 0.5 = 80.18, stored as 80.
                    gray = (int)(((pixelBuffer[a]>>>16) & 0xFF)*0.30 + ((pixelBuffer[a]>>>8) & 0xFF)*0.59 + (pixelBuffer[a] & 0xFF)*0.11 + 0.5);
                    // Alpha is kept and the gray value fills all three colour channels, so that
                    // pixel becomes gray 80 at its original alpha.
                    pixelBuffer[a] = (alpha & 0xFF) << 24 | (gray & 0xFF) << 16 | (gray & 0xFF) << 8 | gray & 0xFF;
                }
                // The gray copy replaces the image on the shared type, so later tiles of the same
                // kind skip this step.
                currentTileType.image = Image.createRGBImage(pixelBuffer, currentTileType.image.getWidth(),currentTileType.image.getHeight(), true);
            
                pixelBuffer = null;
                System.gc();   
            }
        }
        // Passes the entry's source rectangle in its image, the packed byte and the target x,y to
        // Util.drawClippedRegion.
        Util.drawClippedRegion(g,currentTileType.image, tile.srcX,tile.srcY,tile.width,    tile.height,        modifyId,        x,y, 0);
    }

}
