// 大地图上的一个区域（bigWorldMap.txt 的一条）：进入时转到场景 sceneId 的 (dx,dy) 格，面向 dir
public class Region {
    String name;
    int id;
    /**
     * x and y are the region's own spot, separate from the destination dx, dy.
     */
    int x;
    int y;
    int sceneId;
    int dx;
    int dy;
    int dir;
}
