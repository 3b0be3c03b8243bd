/**
 * Methods for init, pause, update, key press and release, and painting onto a SpriteSheet.
 */
public interface Renderer {
	void init();
	
	void pause();
	
	void update();
	
	void keyReleased(int keyCode);
	
	void keyPressed(int keyCode);
	
	void paint(SpriteSheet sheet);
}
