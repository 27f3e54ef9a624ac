// 动画帧相对锚点的范围，寻路时用来检查能否通过
public class Bounds {
    int offsetX;
    int offsetY;
    int width;
    int height;
}
