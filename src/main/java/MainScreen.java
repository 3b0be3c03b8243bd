/**
 * Owns the save data and switches among eleven scene slots. A change releases images 0 to 36 and,
 * unless battleState is 6 or 7, drops the old scene. It then builds a menu scene for slots 0 to 8
 * and 10, or a battle scene for slot 9, and calls init on the new scene.
 */
public final class MainScreen extends GameScreen {
    private SaveData saveData;
    public byte lastScene;

    public MainScreen(GameMidlet midlet, byte startScene, short imageCount, short playerCount) {
        super(midlet, imageCount, playerCount);
        this.lastScene = 0;
        this.saveData = new SaveData();
        this.scenes = new Renderer[11];
        this.changeScene(startScene);
        this.setFullscreen(false, 0);
        this.setFrameRate(80);
    }

    public final synchronized void changeScene(byte sceneId) {
        this.lastScene = this.sceneId;
        // Battle states 6 and 7 keep the old scene object in its slot.
        if (this.scenes[this.sceneId] != null && this.saveData.battleState != 6 && this.saveData.battleState != 7) {
            this.scenes[this.sceneId] = null;
        }
        // 37 matches the image count GameMidlet passes in, so every image is released before the
        // next scene loads.
        for (int i = 0; i < 37; ++i) {
            this.getView().releaseImage(i);
        }
        System.gc();
        switch (sceneId) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 10: {
                this.scenes[sceneId] = new MenuScreen(this, this.saveData);
                break;
            }
            case 9: {
                // Battle states 4 and 5 reuse whatever object is already in slot 9.
                if (this.saveData.battleState == 4 || this.saveData.battleState == 5) break;
                this.scenes[9] = new BattleScene(this, this.saveData);
                break;
            }
        }
        this.sceneId = sceneId;
        this.scenes[sceneId].init();
    }
}
