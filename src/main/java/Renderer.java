public interface Renderer {
	void reset();
	
	void update();
	
	void pause();
	
	void select(int index);
	
	void setLevel(int index);
	
	void render(SpriteSheet sheet);
}
