import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 引导画面类，实现游戏启动时的logo展示和资源加载功能
public class IntroScreen implements Screen {
    GameCanvas host; // 游戏画布引用
    static IntroScreen instance = null; // 单例实例
    int frame = 0; // 当前帧数
    Image[] images; // 图片数组
    int imageIndex = 0; // 当前显示的图片索引

    // 获取单例实例
    public static IntroScreen getInstance(GameCanvas canvas) {
        if (instance == null) {
            instance = new IntroScreen(canvas);
        }
        return instance;
    }

    // 构造函数
    public IntroScreen(GameCanvas canvas) {
        host = canvas;
    }

    // 释放资源
    public void release() {
        images = null;
        instance = null;
        // Release also clears the host's path list, so init cannot run again after it.
        host.logoUrls = null;
        System.gc();
    }

    // 加载图片资源
    public void init() {
        // 根据图片路径数量创建数组
        images = new Image[host.logoUrls.length];
        // 加载每个图片
        for (int i = 0; i < images.length; i++) {
            // Paths are made absolute by adding a leading "/".
            images[i] = Util.loadImage(images[i], "/" + host.logoUrls[i]);
        }

        // 加载渲染相关资源
        GameScreen.loadArrowImages();
        GameScreen.loadLightImage();

        // 切换到启动画面状态
        GameScreen.screenId = 92;
    }

    // 刷新并绘制
    static void refreshScreen() {
        GameScreen.canvas.repaint(); // 请求重绘
        GameScreen.canvas.serviceRepaints(); // 处理重绘请求
    }

    // 等待进度完成
    // 根据屏幕宽度计算目标进度
    void waitForProgress() {
        int target = 203;
        if (host.getWidth() < 240) {
            // On screens narrower than 240, the target falls by the missing width; e.g. 176 wide
            // gives 203 - 64 = 139.
            target = 203 - (240 - host.getWidth());
        }
        // 等待进度达到目标值
        while (host.progress < target - 10) {
            // This loop busy-waits on repaints. It ends only when something outside this loop
            // moves host.progress to the target minus 10.
            refreshScreen();
        }
    }

    // 加载游戏数据并更新进度
    void loadGameData() {
        // 重置游戏屏幕
        GameScreen.resetScreen(false);
        // 初始化解析阶段
        GameScreen.initPhase = 0;
        // 创建配置加载器
        ConfigLoader configLoader = new ConfigLoader(host);
        
        // 按阶段加载不同游戏资源
        host.progress += 4;
        // There are twelve steps of 4 each, adding 48 to the progress in total; a repaint before
        // each step shows the advance.
        refreshScreen(); // 刷新显示进度
        configLoader.loadMapMan(); // 加载地图资源
        
        host.progress += 4;
        refreshScreen(); // 刷新显示进度
        configLoader.loadMan(); // 加载角色资源
        
        host.progress += 4;
        refreshScreen(); // 刷新显示进度
        configLoader.loadTasks(host); // 加载任务数据
        
        host.progress += 4;
        refreshScreen(); // 刷新显示进度
        configLoader.loadItemTypes(host); // 加载物品类型
        
        host.progress += 4;
        refreshScreen(); // 刷新显示进度
        configLoader.loadMonsters(host); // 加载怪物数据
        
        host.progress += 4;
        refreshScreen(); // 刷新显示进度
        configLoader.loadBigWorldMap(host); // 加载世界地图
        
        host.progress += 4;
        refreshScreen(); // 刷新显示进度
        configLoader.loadMonsterImages(host); // 加载怪物图片
        
        host.progress += 4;
        refreshScreen(); // 刷新显示进度
        configLoader.loadMapValues(host); // 加载地图数据
        
        host.progress += 4;
        refreshScreen(); // 刷新显示进度
        configLoader.loadExitUrls(host); // 加载出口链接
        
        host.progress += 4;
        refreshScreen(); // 刷新显示进度
        configLoader.loadHints(host); // 加载提示信息
        
        host.progress += 4;
        refreshScreen(); // 刷新显示进度
        configLoader.loadMagic(host); // 加载魔法数据
        
        host.progress += 4;
        refreshScreen(); // 刷新显示进度

        // 等待进度完成
        waitForProgress();
    }

    // 更新画面逻辑
    public void update() {
        // 如果图片数组为空或图片索引超出边界，直接进入主界面
        if (images == null || imageIndex > 0 && imageIndex >= images.length) {
            // Loading runs and the phase advances when no images are set, or when the index is
            // past the end.
            loadGameData();
            host.pendingAction = 1;
            host.pendingScreenId = 0;
            return;
        }
        // 无图片也直接进入主界面
        if (images.length <= 0) {
            loadGameData();
            host.pendingAction = 1;
            host.pendingScreenId = 0;
            return;
        }
        
        // 帧计数增加
        frame++;
        // 每65帧切换下一张图片
        if (frame >= 65) {
            imageIndex++;
            frame = 0;

            // 图片索引越界时不处理
            if (imageIndex >= images.length + 1) {
                // Once the index passes the last image, further ticks do nothing, so loadGameData
                // runs only once from this path.
                return;
            }
            if (imageIndex >= images.length) {
                // 所有图片显示完毕，进入主界面
                loadGameData();
                host.pendingAction = 1;
                host.pendingScreenId = 0;
            }
        }
    }

    // 绘制画面
    void drawSplash(Graphics g) {
        // 如果图片数组为空或图片索引超出边界，直接返回
        if (images == null || imageIndex > 0 && imageIndex >= images.length) {
            return;
        }
        // 只有在启动画面状态下才绘制
        if (GameScreen.screenId == 92) {
            // 无图片时绘制白色背景
            if (images.length <= 0) {
                g.setColor(255, 255, 255); // 设置白色
                g.fillRect(0, 0, host.getWidth(), host.getHeight()); // 填充全屏
                return;
            }
            // 绘制白色背景
            g.setColor(255, 255, 255); // 设置白色
            g.fillRect(0, 0, host.getWidth(), host.getHeight()); // 填充全屏

            // 居中绘制当前图片
            g.drawImage(images[imageIndex], host.getWidth() - images[imageIndex].getWidth() >> 1,
                    host.getHeight() - images[imageIndex].getHeight() >> 1, 0);
        }
    }

    // 绘制画面的入口方法
    public void draw(Graphics g) {
        switch (GameScreen.screenId) {
            case 15: // 载入画面
                // 调用GameScreen的drawLoadingScreen方法绘制载入画面
                new GameScreen(host).drawLoadingScreen(g);
                break;
            case 92: // 启动画面状态，绘制引导画面
                drawSplash(g);
                break;
            default:
                break; // 其他状态不绘制
        }
    }

    /**
     * 裁剪绘制图片
     * 只绘制图片的指定区域，而不是整个图片
     * @param g 绘制上下文
     * @param image 要绘制的图片
     * @param x 绘制起始X坐标
     * @param y 绘制起始Y坐标
     * @param clipX 裁剪区域起始X坐标
     * @param clipY 裁剪区域起始Y坐标
     * @param clipWidth 裁剪区域宽度
     * @param clipHeight 裁剪区域高度
     */
    public void drawImageClipped(Graphics g, Image image, int x, int y, int clipX, int clipY,
            int clipWidth, int clipHeight) {
        // 设置裁剪区域
        g.setClip(x, y, clipWidth, clipHeight);
        // 绘制图片，偏移量用于对齐裁剪区域
        g.drawImage(image, x - clipX, y - clipY, 0);
        // 重置裁剪区域为整个画面
        g.setClip(0, 0, host.getWidth(), host.getHeight());
    }

    // 按键按下事件处理
    public void handleKeyPressed(int keyCode) {
        // 当前不处理任何按键事件
    }

    // 跳过到结束画面
    public void handleKeyReleased(int keyCode) {
        // 如果当前是启动画面状态，直接设置帧数为大数值，跳过播放
        if (GameScreen.screenId == 92) {
            // Setting 999 reaches the 65-frame threshold on the next update, which ends the
            // current image, not the whole splash.
            frame = 999;
        }
    }

    // 暂停处理
    public void onHide() {
        // 暂不处理暂停事件
    }

    // 恢复处理
    public void onResume() {
        // 暂不处理恢复事件
    }
}
