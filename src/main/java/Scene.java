import javax.microedition.lcdui.Graphics;

/**
 * Lifecycle calls of a scene. BattleScene's init loads one piece per GameCanvas.initStep value.
 */
public interface Scene {
    void update();

    void paint(Graphics g);

    void keyPressed(int key);

    void init();

    void release();
}
