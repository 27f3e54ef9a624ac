/*
 * Finds a four-way grid route across the game map for one mover with an A* search. The constructor
 * builds one Node per map cell once. findPath clears the open and closed lists and scores nodes by
 * cost so far plus Manhattan distance to the goal. It expands the cheapest open node, picked by
 * findLowestCost, until the goal is reached or nothing is left open, then walks parent links back
 * to build the route. Nodes keep g, h, f and parent between calls, so each search rewrites them as
 * nodes are opened.
 */
import java.util.Vector;

public class PathFinder
{
    GameScreen game;
    ChannelState mover;
    Vector openList = new Vector();
    Vector closedList = new Vector();
    /**
     * Indexed [col][row] and sized from the map at construction, so every coordinate passed to
     * findPath must lie within those bounds.
     */
    Node[][] nodes;
    
    /**
     * One search node per map cell, reused across calls.
     */
    class Node 
    {
        public int col;
        public int row;
        public Node parent;
        public int g = 0;
        public int h = 0;
        public int f = 0;
        
        public Node(int col, int row) 
        {
            this.col = col;
            this.row = row;
        }
    }
    
    public PathFinder(GameScreen game, ChannelState mover)
    {
        this.game = game;
        this.mover = mover;
        nodes = new Node[game.map.columns][game.map.rows];
        
        for (int col=0; col<game.map.columns; col++)
            for (int row=0; row<game.map.rows; row++)
                nodes[col][row] = new Node(col, row);
    }
    
    /**
     * Returns {col,row} cells from the goal back toward the start, goal first and start left out.
     * The result is an empty array when start equals goal, and null when the open list empties
     * first or an exception is caught.
     */
    public int[][] findPath(int startCol, int startRow, int goalCol, int goalRow) 
    {
        openList.removeAllElements();
        closedList.removeAllElements();
        
        int[][] path = null;    
        Node start = nodes[startCol][startRow];
        start.g = 0;
        // The heuristic counts cells while each step adds 16 to g, so it stays below the true
        // remaining cost; e.g. start (2,2) to goal (5,4) gives h = 3 + 2 = 5 and f = 5.
        start.h = (Math.abs(start.col-goalCol) + Math.abs(start.row-goalRow));
        start.f = start.g+start.h;
        // The self-parent marks the start, so the back-walk stops there.
        start.parent = start;
        openList.addElement(start);
        int[][] dirs = {{0, -1}, {-1, 0}, {1, 0}, {0, 1}};
        
        try
        {
            do
            {
                // The open list is not empty here: it holds the start on entry, and the loop
                // condition checks it after each pass.
                Node current = findLowestCost(openList);
                openList.removeElement(current);
                closedList.addElement(current);
                
				for (int dir=0; dir < dirs.length; dir++)
                    if(current.row+dirs[dir][1]>=1 && current.row+dirs[dir][1]<=game.map.rows-2)
                    {
                        // stay off the outer border of the map
                        if(current.col+dirs[dir][0]>=1 && current.col+dirs[dir][0]<=game.map.columns-2)
                        {
                            Node neighbor = nodes[current.col+dirs[dir][0]][current.row+dirs[dir][1]];
                            // contains relies on Node's identity equality and scans the whole
                            // Vector, so each check grows with the list size.
                            if(!closedList.contains(neighbor))
                            {
                                // People stand on whole tiles (baseX/baseY is the tile's top-left
                                // pixel), so the cell itself is tested.
                                int col = neighbor.col;
                                int row = neighbor.row;
                                // The cell's whole pixel rectangle is tested for this mover, and
                                // only a zero result lets the search enter it.
                                if(game.checkWalkable(col*game.map.tileWidth, row*game.map.tileHeight, game.map.tileWidth, game.map.tileHeight, mover)==0)
                                {
                                    
                                    int tentativeG = current.g;
                                    if (dirs[dir][0]!=0 && dirs[dir][1]!=0)
                                        tentativeG += 32;  // diagonal movement
                                    else
                                        tentativeG += 16;
                                    
                                    // A node entering the open list for the first time takes this
                                    // parent and cost; a cheaper way to an open node replaces them.
                                    if(!openList.contains(neighbor))
                                    {
                                        openList.addElement(neighbor);
                                        neighbor.parent = current;
                                        neighbor.g = tentativeG;
                                        neighbor.h = Math.abs(neighbor.col-goalCol) + Math.abs(neighbor.row-goalRow);
                                        neighbor.f = neighbor.g+neighbor.h;
                                    }
                                    else if (tentativeG < neighbor.g)
                                    {
                                        neighbor.parent = current;
                                        neighbor.g = tentativeG;
                                        neighbor.h = Math.abs(neighbor.col-goalCol) + Math.abs(neighbor.row-goalRow);
                                        neighbor.f = neighbor.g+neighbor.h;
                                    }
                                }
                            }
                        }
                    }
                
                // The goal test comes after expansion, so the goal's neighbours are opened before
                // the route is returned.
                if(current.col==goalCol && current.row==goalRow)
                {
                    Vector pathCols = new Vector();
                    Vector pathRows = new Vector();
                    
                    while((current.col!=startCol || current.row!=startRow)&& current.parent!=current)
                    {
                        pathCols.addElement(new Integer(current.col));
                        pathRows.addElement(new Integer(current.row));
                        current = current.parent;
                    }
                    
                    // The Vectors are copied into int pairs in the same goal-first order.
                    path = new int[pathCols.size()][2];
                    for (int i=0; i<pathCols.size(); i++) 
                    {
                        path[i][0] = ((Integer)pathCols.elementAt(i)).intValue();
                        path[i][1] = ((Integer)pathRows.elementAt(i)).intValue();
                    }
                    
                    if (pathCols != null)
                    {
                        Object cleared = null;
                    }
                    if (pathRows != null)
                    {
                        Object cleared = null;
                    }
                    return path;
                }
                
            } while (!openList.isEmpty());
        }
        catch (Exception e)
        {
            // The trace is printed and null is returned, because path is only assigned just before
            // the goal return.
            e.printStackTrace(); 
        }
        
        return path;
    }
    
    /**
     * Scans linearly for the smallest f. The strict comparison keeps the earliest of equal scores,
     * and an empty list gives null.
     */
    public Node findLowestCost(Vector list) 
    {
        Node min = null;
        int i = 0;
        
        int minScore = Integer.MAX_VALUE;
        while (i < list.size()) 
        {
            Node current = (Node)list.elementAt(i);
            int currentScore = current.f;
        
            if (minScore > currentScore) 
            {
                min = current;
                minScore = currentScore;
            }
            ++i;
        }
        
        return min;
    }
    
    public void findMinCost(Vector list) 
    {
        int i = 0;
        
        int minScore = Integer.MAX_VALUE;
        while (i < list.size()) 
        {
            Node current = (Node)list.elementAt(i);
            int currentScore = current.f;
        
            if (minScore > currentScore) 
            {
                minScore = currentScore;
            }
            ++i;
        }
    }
}
