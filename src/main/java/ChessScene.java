/*
 * Plays a 3D capture cutscene with the M3G API: an attacking piece model animates against a
 * defending one on a textured board, with optional glow particles, a translucent rising ghost and
 * a faint swept trail. The constructor builds the glow effects and an offscreen back buffer, and
 * loadScene must run next to load the world, hide all six piece groups, set per-type frame counts
 * and fill three keyframe tables. setPieces or startKingPosition then picks the groups, paints
 * palette-built textures and reads placement and trail files. After that the host calls
 * drawAtFrame for the sliding intro frames and renderFrame once per frame until it returns false.
 * Animation time advances by 265 per frame, and reset hides and detaches what a sequence added.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

public final class ChessScene {

    /**
     * Immediate-mode renderer, used for the retained render of the whole world in renderFrame and
     * for per-node rendering into the back buffer in drawAtFrame.
     */
    Graphics3D graphics3D = null;

    Camera camera = null;

    /**
     * Assembles piece texture image bytes from a header, a palette and a data file; reused for the
     * source and then the dest, and released after each one.
     */
    ImageLoader pack;

    /**
     * Receives capture-flag changes and supplies the slide step that moves the intro frames across
     * the screen.
     */
    GameCanvas host;

    World world;

    /**
     * Board mesh found by id 1054 in the loaded world; loadScene replaces its texture with
     * board.png.
     */
    Mesh board;

    /**
     * Two particle emitters fired for bishop and queen attacks; loadScene adds their sprites to
     * the world so the world render draws them.
     */
    ParticleEffect glowLarge;

    ParticleEffect glowSmall;

    /**
     * Emitter origin passed to both glow effects; setPieces moves it for bishop and queen
     * attackers.
     */
    Pose offset;

    Image greenImage;

    Appearance appearance;

    Light light;

    Transform sourceTransform = null;

    Transform destTransform = null;

    Transform cameraTransform = null;

    Transform boardTransform = null;

    Transform baseRotation = null;

    /**
     * frameCounts[type][0..2] hold idle, attack and death frame counts, indexed by sourceType or
     * destType (0 rook, 1 knight, 2 bishop, 3 king, 4 queen, 5 pawn) and filled in loadScene.
     */
    byte[][] frameCounts;

    Image tempImage = null;

    Image packImage = null;

    Image2D activeImage2D = null;

    Image2D packImage2D = null;

    Image2D tempImage2D = null;

    Image backBuffer = null;

    Graphics backGraphics = null;

    /**
     * keyframes[table][frame][i] holds 16-float matrices for 39 intro frames: table 0 is the
     * board, 1 the source, 2 the dest. Only frames 0 and 38 come from a file; the frames between
     * are linear blends.
     */
    float[][][] keyframes = new float[3][39][16];

    /**
     * Used in drawAtFrame's second pass; with colour clearing off it clears only depth, so the
     * board drawn in the first pass stays visible.
     */
    Background background;

    /**
     * Half-transparent copy of the dest group that rises once the dest dies; it exists only while
     * hasGhost is true.
     */
    Group ghostGroup = null;

    CompositingMode blendMode;

    /**
     * Index into trailRanges of the next pair to show, stepping by 2; -1 means no trail is
     * running.
     */
    int trailIndex = -1;

    /**
     * Set once the attacker reaches the trail's start frame, so later frames keep stepping the
     * trail without matching that frame again.
     */
    boolean trailActive = false;

    /**
     * Amount added to the ghost's position on each frame after it appears; it grows by 10 per
     * frame, so the ghost accelerates upward.
     */
    float ghostRise = 0.0f;

    /**
     * Node id of the source piece's model; its Texture2D has id sourceNodeId - 1. Equal source and
     * dest ids mark a same-type capture whose dest group is a duplicate.
     */
    int sourceNodeId;

    int destNodeId;

    int sourceStart;

    int sourceEnd;

    int destStart;

    String sourcePartPath;

    String destPartPath;

    Group sourceGroup = null;

    Group destGroup = null;

    float sourceYaw; // source rotation about Z

    float destYaw; // dest rotation about Z

    float camPitch; // camera rotation X

    float camRoll; // camera rotation Z

    float camYaw; // camera rotation Y

    float camX; // camera pos X

    float camY; // camera pos Y

    float camZ; // camera pos Z

    float sourceX = 0.0f; // source pos X

    float destX = 0.0f; // dest pos X

    float sourceZ = 0.0f; // source pos Z

    float destZ = 0.0f; // dest pos Z

    float sourceY = 0.0f; // source pos Y

    float destY = 0.0f; // dest pos Y

    float lookX;

    float lookY;

    float lookZ;

    /**
     * Row of the defender in the kill-position file (0 pawn, 1 knight, 2 bishop, 3 rook, 4 queen,
     * 5 king); it uses a different order from the frameCounts index held in sourceType and
     * destType.
     */
    byte pieceType;

    byte sourceType;

    byte destType;

    /**
     * True for the king-only sequence from startKingPosition, where there is no dest piece and the
     * per-capture logic is skipped.
     */
    boolean kingOnly = false;

    boolean hasGhost = false;

    /**
     * Set by a bishop attacker: the glows fire at time 5565 (frame 21) and are updated on every
     * frame after that.
     */
    boolean bishopFlag = false;

    /**
     * Set by a queen attacker: the glows run from one frame before the kill until three frames
     * after it, and then the flag clears.
     */
    boolean queenFlag = false;

    /**
     * Translucent appearance copied from the first ghost mesh and shared by every ghost mesh.
     */
    Appearance ghostAppearance = null;

    /**
     * Appearance holding the dest texture for a same-type duplicate, so the duplicate can look
     * different from the source even though both share the original texture node.
     */
    Appearance highlightAppearance = null;

    Texture2D highlightTexture = null;

    /**
     * Frame counter for the attack: the first frame takes it 0 to 1 to 2, then it rises by 2 per
     * attack frame and by 1 per frame after the attack.
     */
    float animProgress = 0.0f;

    /**
     * Counts frames for which renderFrame returned true; setPieces sets it back to 0.
     */
    byte framesShown = 0;

    /**
     * Attacker animation time, advancing by 265 per frame, so a comparison with n*265 marks frame
     * n.
     */
    int sourceTime;

    /**
     * Defender death time; it stays 0 until the kill frame and then starts after the defender's
     * idle and attack frames.
     */
    int destTime;

    /**
     * Time at which the sequence ends; it is compared with destTime normally and with sourceTime
     * in king-only mode.
     */
    int endTime;

    /**
     * Idle-loop time shared by the defender's idle loop before the kill and the attacker's idle
     * loop after its attack; it wraps to 0 after idle*265.
     */
    int frameIndex = 0;

    /**
     * Attacker frame at which the defender is hit, set per attacker type.
     */
    byte sourceKillFrame;

    /**
     * Frame count used to derive destTime and endTime; with the counts in frameCounts the largest
     * value reached is 85, which fits in a byte.
     */
    byte frameCursor;

    byte killFrame = 0;

    int trailDepth = 10;

    /**
     * Loaded from the trail file as the frame at which the trail starts, then incremented on each
     * trail step.
     */
    int trailSegments = 0;

    /**
     * Number of [first, last] mesh index pairs in trailRanges, which is one visible band per
     * frame.
     */
    int trailPairCount = 0;

    /**
     * Number of trail quad meshes built from the two paths.
     */
    int trailCount = 0;

    /**
     * Trail path points, 3 floats each, plus one spare triple so that building quad i can read
     * point i+1.
     */
    float[] trailPositions = null;

    /**
     * Second edge of the trail band, laid out like trailPositions; each quad joins matching points
     * of both paths.
     */
    float[] trailTargets = null;

    byte[] trailRanges = null;

    /**
     * Marks that trail meshes hang under sourceGroup and must be detached in reset.
     */
    boolean trailBuilt = false;

    Mesh[] trailMeshes = null;

    // Blend mode shared by the trail quads
    CompositingMode trailBlend = new CompositingMode();

    // Appearance shared by the trail quads
    private Appearance trailMaterial  = new Appearance();

    /**
     * Scratch objects for one quad; they are handed to the new Mesh and then dropped.
     */
    private VertexArray trailVertices = null;

    private VertexArray   trailColors    = null;

    private VertexBuffer trailBuffer = null;

    private TriangleStripArray trailStrip = null;

    // Trail quad vertices - 4 verts
    private static short[] quadCoords = {
        -1, 1, 1,
        -1, -1, 1,
         1, 1, 1,
         1, -1, 1
    };

    // Trail quad vertex colours - 4 entries
    private static final byte[] quadColors = {
        -1, 0, 0,
        -1, 0, 0,
        -1, 0, 0,
        -1, 0, 0
    };

    /**
     * One strip of four indices turns the quad into two triangles.
     */
    private static final int[] quadStripLen = { 4 };

    private static final int[] quadIndices = { 0, 1, 2, 3 };

    String killPath = null;

    /**
     * Scratch 16-float matrix filled by loadKeyframe and copied into a Transform by Transform.set.
     */
    float[] matrixBuffer = new float[16];

    /**
     * Inclusive component range 0..15 and row width 16, used by interpolateKeyframes.
     */
    byte minComponent = 0;

    byte maxComponent = 15;

    byte componentCount = 16;

    public ChessScene(GameCanvas canvas) {
        // Any failure here, such as a missing PNG, is swallowed, so every field after the failing
        // step stays null.
        try {
            this.host = canvas;
            canvas.keyPad = new KeyPad((byte) 0);
            this.camera = new Camera();
            this.graphics3D = Graphics3D.getInstance();
            this.light = new Light();
            this.appearance = new Appearance();
            this.frameCounts = new byte[6][3];
            this.pack = new ImageLoader();
            this.offset = new Pose();
            // Green PNG texture for the glow effect
            this.greenImage = Image.createImage("/D3/Green.png");
            // Both glow textures are RGBA so the PNG alpha reaches the blended sprites.
            Image2D greenImage2D = new Image2D(Image2D.RGBA,this.greenImage);
            // Yellow PNG texture for the glow effect
            Image yellowPng = Image.createImage("/D3/yellow.png");
            Image2D yellowImage2D = new Image2D(Image2D.RGBA,yellowPng);

            this. blendMode = new CompositingMode();
            // 64 is CompositingMode.ALPHA, ordinary alpha blending, and both glow effects share it
            // through appearance.
            this. blendMode.setBlending(64);
            this. appearance.setCompositingMode(blendMode);

            this. glowLarge = new ParticleEffect();
            this. glowLarge.init(offset,(byte)5,greenImage2D,appearance,60, 1, 0.5f, 4);

            this. glowSmall = new ParticleEffect();
            this. glowSmall.init(offset, (byte)5, yellowImage2D, appearance, 48, 0.5f, 0.5f, 6);

            // Offscreen back buffer used as the renderer target
            this.backBuffer = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
            this.backGraphics = backBuffer.getGraphics();

            // Background with color clear disabled so we can composite manually
            this. background = new Background();
            this. background.setColorClearEnable(false);
            this.greenImage = null;   // release after Image2D construction
        } catch (Exception exception) {

        }


    }

    public final void loadScene() {
        // Transforms are created only on the first call, so calling loadScene again reuses the
        // same objects.
        if (this.cameraTransform == null) {
            this.sourceTransform = new Transform();
            this.destTransform = new Transform();
            this.cameraTransform = new Transform();
            this.boardTransform = new Transform();
            this.baseRotation = new Transform();
        }
        try {
            try {

                // Element 0 of the loaded objects is taken as the World; the ids used below (1054
                // board, 162/319/897/1043/477/660 piece groups) refer to nodes in this file.
                this. world = (World)Loader.load("/D3/all_in_one_with_board.m3g")[0];


            } catch (Exception e) {
                System.out.println("Exception in loading" + e);
            }
            // If loading failed, world is still null here and this find throws, which the outer
            // catch prints.
            this.board = (Mesh)this. world.find(1054);
            // board.png is decoded as RGB and replaces texture unit 0 of the board's first
            // appearance.
            this.board.getAppearance(0).setTexture(0,new Texture2D(new Image2D(Image2D.RGB,Image.createImage("/D3/board.png"))));
            this.board.setTransform(this.boardTransform);
            this.board.setRenderingEnable(true);
            // The file's own light (id 2) is removed in favour of the ambient light added below,
            // and the six piece groups are hidden until setPieces or startKingPosition enables the
            // ones in use.
            this. world.removeChild((Light)this. world.find(2));
            ((Group)this. world.find(162)).setRenderingEnable(false);
            ((Group)this. world.find(319)).setRenderingEnable(false);
            ((Group)this. world.find(897)).setRenderingEnable(false);
            ((Group)this. world.find(1043)).setRenderingEnable(false);
            ((Group)this. world.find(477)).setRenderingEnable(false);
            ((Group)this. world.find(660)).setRenderingEnable(false);
            // Black clear colour for the world render in renderFrame.
            this. world.getBackground().setColor(0);

            // Per piece: idle frames, attack frames, death frames
            // Knight
            this.frameCounts[1][0] = 6;
            // Example: a knight attacker plays 6 idle and 39 attack frames, so its attack runs
            // until (6+39)*265 = 11925, past its kill frame 26 at 6890.
            this.frameCounts[1][1] = 39;
            this.frameCounts[1][2] = 19;

            // Queen
            this.frameCounts[4][0] = 14;
            this.frameCounts[4][1] = 22;
            this.frameCounts[4][2] = 25;

            // Rook
            this.frameCounts[0][0] = 30;
            this.frameCounts[0][1] = 32;
            this.frameCounts[0][2] = 25;

            // King
            this.frameCounts[3][0] = 14;
            this.frameCounts[3][1] = 11;
            this.frameCounts[3][2] = 13;

            // Bishop
            this.frameCounts[2][0] = 16;
            this.frameCounts[2][1] = 22;
            this.frameCounts[2][2] = 22;

            // Pawn
            this.frameCounts[5][0] = 18;
            this.frameCounts[5][1] = 12;
            this.frameCounts[5][2] = 13;

            // 45-degree vertical field of view, screen aspect ratio, near plane 1 and far plane
            // 10000.
            this.camera.setPerspective(45.0f, GameCanvas.screenWidth / (float)GameCanvas.screenHeight, 1.0f, 10000.0f);
            // The camera joins the world as its active camera so that render(world) views through
            // it.
            this. world.addChild(this.camera);
            this. world.setActiveCamera(this.camera);

            // Sprites must be world children to be drawn by the world render in renderFrame.
            for (int i = 0; i < this. glowLarge.count; i++) {
                this. world.addChild(this. glowLarge.sprites[i]);
            }
            for (int i = 0; i < this. glowSmall.count; i++) {
                this. world.addChild(this. glowSmall.sprites[i]);
            }
            // Viewport and camera here serve the node-rendering passes; drawAtFrame later passes
            // its own camera transform.
            this.graphics3D.setViewport(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            this.graphics3D.setCamera(this.camera,null);
            // -1 sets every colour bit, which is white; mode 128 is Light.AMBIENT, lighting all
            // surfaces evenly regardless of direction.
            this.light.setColor(-1);
            this.light.setMode(128);
            this.light.setIntensity(5.0f);
            // The light is registered twice: with Graphics3D for node rendering in drawAtFrame,
            // and as a world child for the world render.
            this.graphics3D.addLight(this.light,null);
            this. world.addChild(this.light);
            collectGarbage();

            try {
                // The file holds six 16-float matrices: first and last frame for the board, then
                // for the source, then for the dest.
                TokenReader reader = new TokenReader("/D3/Positions/Cutsceen.txt");
                for (int i = 0; i < 16; i++) {
                    this. keyframes[0][0][i] = reader.readFloat();
                }
                for (int i = 0; i < 16; i++) {
                    this. keyframes[0][38][i] = reader.readFloat();
                }
                for (int i = 0; i < 16; i++) {
                    this. keyframes[1][0][i] = reader.readFloat();
                }
                for (int i = 0; i < 16; i++) {
                    this. keyframes[1][38][i] = reader.readFloat();
                }
                for (int i = 0; i < 16; i++) {
                    this. keyframes[2][0][i] = reader.readFloat();
                }
                for (int i = 0; i < 16; i++) {
                    this. keyframes[2][38][i] = reader.readFloat();
                }
                reader.close();
                // Each table's inner frames are then blended from its two ends; a read error
                // leaves those frames at zero.
                this.interpolateKeyframes(0, 0, 38);
                this.interpolateKeyframes(1, 0, 38);
                this.interpolateKeyframes(2, 0, 38);
            } catch (Exception exception) { }
            return;
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    private void updateTrail() {
        // Transforms are rebuilt on every frame before the trail step, so renderFrame can still
        // override them afterwards.
        this. updateTransforms();
        try {
            if (this. trailIndex != -1) {
                // The trail starts on the frame whose time equals the file's start frame times
                // 265; this runs before renderFrame advances sourceTime.
                if (this.trailSegments * 265 == this.sourceTime) {
                    this. trailActive = true;
                }
                if (!(this. trailActive)) {
                    return;
                }
                // trailRanges holds pairs of inclusive mesh indices; each call hides the previous
                // pair and shows the next, so one band of trail quads is visible per frame.
                // trailIndex steps by 2 and the trail ends when trailIndex/2 reaches trailPairCount.
                if (this. trailIndex > 0) {
                    for (int i = this.trailRanges[this.trailIndex - 2]; i <= this.trailRanges[this.trailIndex - 1]; i++)
                        this. trailMeshes[i].setRenderingEnable(false);
                    // Example: ranges {0,2,3,5} with trailPairCount 2 show meshes 0..2, then hide
                    // them and show 3..5, then hide 3..5 and stop when trailIndex reaches 4.
                    if (this.trailIndex / 2 == this.trailPairCount) {
                        this. trailIndex = -1;
                        this. trailActive = false;
                        return;
                    }
                }
                for (int i = this.trailRanges[this.trailIndex]; i <= this.trailRanges[this.trailIndex + 1]; i++) {
                    this.trailMeshes[i].setRenderingEnable(true);
                    this. trailActive = true;
                }
                this. trailIndex += 2;
                this. trailSegments++;
            }
            return;
        } catch (Exception e) {
            System.out.println("Exception in update" + this. trailIndex);
            e.printStackTrace();
        }
    }


    private void updateTransforms() {
        this. baseRotation.setIdentity();
        // Fixed -11 degree tilts about X and then Y, applied after the per-move camera angles.
        this. baseRotation.postRotate(-11.0f, 1.0f, 0.0f, 0.0f);
        this. baseRotation.postRotate(-11.0f, 0.0f, 1.0f, 0.0f);
        this.cameraTransform.setIdentity();
        // Camera orientation is pitch about X, roll about Z and yaw about Y, then the fixed tilt,
        // then the translation; each post call multiplies on the right, so the translation added
        // last acts first on local coordinates.
        this.cameraTransform.postRotate(this.camPitch, 1.0f, 0.0f, 0.0f);
        this.cameraTransform.postRotate(this.camRoll, 0.0f, 0.0f, 1.0f);
        this.cameraTransform.postRotate(this.camYaw, 0.0f, 1.0f, 0.0f);
        this.cameraTransform.postMultiply(this.baseRotation);
        this.cameraTransform.postTranslate(this.camX, this.camY, this.camZ);
        this.camera.setTransform(this.cameraTransform);
        this.boardTransform.setIdentity();
        // Board placement: shifted down and back, scaled 5 times, then turned 90 degrees about X.
        this.boardTransform.postTranslate(0.0f, -200.0f, -150.0f);
        this.boardTransform.postScale(5.0f, 5.0f, 5.0f);
        this.boardTransform.postRotate(90.0f, 1.0f, 0.0f, 0.0f);
        this.board.setTransform(this.boardTransform);
        if (!(this.kingOnly)) {
            this.sourceTransform.setIdentity();
            // Pieces are moved to the kill-file positions, turned -90 degrees about X, then spun
            // by their yaw about their own Z axis.
            this.sourceTransform.postTranslate(this.sourceX, this.sourceY, this.sourceZ);
            this.sourceTransform.postRotate(-90.0f, 1.0f, 0.0f, 0.0f);
            this.sourceTransform.postRotate(this.sourceYaw, 0.0f, 0.0f, 1.0f);
            this.destTransform.setIdentity();
            this.destTransform.postTranslate(this.destX, this.destY, this.destZ);
            this.destTransform.postRotate(-90.0f, 1.0f, 0.0f, 0.0f);
            this.destTransform.postRotate(this.destYaw, 0.0f, 0.0f, 1.0f);
            this.sourceGroup.setTransform(this.sourceTransform);
            this.destGroup.setTransform(this.destTransform);
            // The ghost follows the dest only before time 13250 (frame 50); after that it keeps
            // its last transform while it rises.
            if (this.hasGhost && this.destTime < 13250) {
                this.ghostGroup.setTransform(this.destTransform);
            }
            this.sourceGroup.setRenderingEnable(true);
            this.destGroup.setRenderingEnable(true);
        } else if (this.kingOnly) {
            this.sourceTransform.setIdentity();
            // King-only mode uses the fixed spot that startKingPosition also uses.
            this.sourceTransform.postTranslate(-144.0f, -25.0f, -129.0f);
            this.sourceTransform.postRotate(-90.0f, 1.0f, 0.0f, 0.0f);
            this.sourceGroup.setTransform(this.sourceTransform);
            this.sourceGroup.setRenderingEnable(true);
        }
    }

    public final void setPieces(String sourceName, String sourcePalette, String destName, String destPalette) {
        this.kingOnly = false;
        this.hasGhost = false;
        this.bishopFlag = false;
        this.queenFlag = false;
        // The previous groups are hidden and dropped before the new ones are chosen; the ghost
        // reference is only dropped here, and reset is what detaches it from the world.
        if (this.sourceGroup != null) {
            this.sourceGroup.setRenderingEnable(false);
            this.sourceGroup = null;
        }
        if (this.destGroup != null) {
            this.destGroup.setRenderingEnable(false);
            this.destGroup = null;
        }
        if (this.ghostGroup != null) {
            this.ghostGroup = null;
        }
        try {
            // --- Source piece: look up world group by name ---
            if (sourceName.compareTo("Knight") == 0) {
                this.sourceGroup = (Group)this.world.find(897);
                this.sourceStart = 681;
                this.sourceEnd = this.sourceStart + 62;
                this.sourceType = 1;
                this.sourceKillFrame = 26;
                this.sourceNodeId = 680;
                this.pieceType = 1;
            } else if (sourceName.compareTo("Bishop") == 0) {
                    this.sourceGroup = (Group)this.world.find(162);
                    this.sourceType = 2;
                    this.sourceStart = 20;
                    this.sourceEnd = this.sourceStart + 12;
                    this.sourceKillFrame = 36;
                    this.sourceNodeId = 19;
                    this.pieceType = 2;
                    this.bishopFlag = true;
                    // Bishop and queen attackers also place the glow emitter origin.
                    this.offset.set(-330.0f, -140.0f, 100.0f);
            } else if (sourceName.compareTo("Rook") == 0) {
                    this.sourceGroup = (Group)this.world.find(660);
                    this.sourceType = 0;
                    this.sourceStart = 494;
                    this.sourceEnd = this.sourceStart + 12;
                    this.sourceKillFrame = 51;
                    this.sourceNodeId = 493;
                    this.pieceType = 3;
            } else if (sourceName.compareTo("Queen") == 0) {
                    this.sourceGroup = (Group)this.world.find(477);
                    this.sourceType = 4;
                    this.sourceStart = 336;
                    this.sourceEnd = this.sourceStart + 12;
                    this.sourceKillFrame = 26;
                    this.sourceNodeId = 335;
                    this.pieceType = 4;
                    this.queenFlag = true;
                    this.offset.set(-200.0f, 10.0f, 100.0f);
            } else if (sourceName.compareTo("King") == 0) {
                    this.sourceGroup = (Group)this.world.find(319);
                    this.sourceType = 3;
                    this.sourceStart = 179;
                    this.sourceEnd = this.sourceStart + 12;
                    this.sourceKillFrame = 20;
                    this.sourceNodeId = 178;
                    this.pieceType = 5;
            } else if (sourceName.compareTo("Pawn") == 0) {
                    this.sourceGroup = (Group)this.world.find(1043);
                    this.sourceType = 5;
                    this.sourceStart = 912;
                    this.sourceEnd = this.sourceStart + 8;
                    this.sourceKillFrame = 29;
                    this.sourceNodeId = 911;
                    this.pieceType = 0;
            }
            // --- Dest piece: if same type as source, duplicate; else load own group ---
            if (sourceName.compareTo(destName) != 0) {
                    if (destName.compareTo("Knight") == 0) {
                        this.destGroup = (Group)this.world.find(897);
                        this.destType = 1;
                        this.destStart = 681;
                        this.destNodeId = 680;
                        this.pieceType = 1;
                    } else if (destName.compareTo("Bishop") == 0) {
                            this.destGroup = (Group)this.world.find(162);
                            this.destType = 2;
                            this.destStart = 20;
                            this.destNodeId = 19;
                            this.pieceType = 2;
                            // A bishop defender also gets a ghost copy.
                            this. startGhost();
                    } else if (destName.compareTo("Rook") == 0) {
                            this.destGroup = (Group)this.world.find(660);
                            this.destType = 0;
                            this.destStart = 494;
                            this.destNodeId = 493;
                            this.pieceType = 3;
                    } else if (destName.compareTo("Queen") == 0) {
                            this.destGroup = (Group)this.world.find(477);
                            this.destType = 4;
                            this.destStart = 336;
                            this.destNodeId = 335;
                            this.pieceType = 4;
                    } else if (destName.compareTo("King") == 0) {
                            this.destGroup = (Group)this.world.find(319);
                            this.destType = 3;
                            this.destStart = 179;
                            this.destNodeId = 178;
                            this.pieceType = 5;
                    } else if (destName.compareTo("Pawn")==0){
                        this.destGroup = (Group)this.world.find(1043);
                        this.destType = 5;
                        this.destStart = 912;
                        this.destNodeId = 911;
                        this.pieceType = 0;
                    }

            } else {
                // Same type: the group is duplicated and added to the world, because a scene node
                // has a single parent and cannot be shown in two places.
                this.destGroup = (Group) this.sourceGroup.duplicate();
                this.destStart = this.sourceStart;
                this.destType = this.sourceType;
                this.destNodeId = this.sourceNodeId;
                this. world.addChild(this.destGroup);
                if (destName.compareTo("Bishop") == 0) {
                    this. startGhost();
                }
            }
            // --- Build source piece texture from .hed/.pal/.dat files ---
            // sourcePartPath = header file for the source piece
             this.sourcePartPath = "/Png_Pack1/" + sourceName + ".hed";
             this.pack.loadPartOne(this.sourcePartPath);
            // sourcePartPath = palette file for source piece + palette variant
             this.sourcePartPath = "/Png_Pack1/" + sourceName + "_" + sourcePalette + ".pal";
             this.pack.loadPartTwo(this.sourcePartPath);
            // sourcePartPath = data file for the source piece
            this.sourcePartPath = "/Png_Pack1/" + sourceName + ".dat";
            this.pack.loadPartThree(this.sourcePartPath);
            // buildBytes returns the assembled image bytes and joinedLength their count;
            // createImage decodes them.
            this.packImage = Image.createImage(this.pack.buildBytes(), 0, this.pack.joinedLength);
            this.packImage2D = new Image2D(Image2D.RGB, this.packImage);
            this.activeImage2D = this.packImage2D;
            ((Texture2D)this. world.find(this.sourceNodeId - 1)).setImage(this.activeImage2D);
            // Temporary images are dropped and the loader released, so only one piece's data is
            // held at a time.
            this.packImage = null;
            this.packImage2D = null;
            this.pack.release();

            // --- Build dest piece texture from .hed/.pal/.dat files ---
            this. destPartPath = "/Png_Pack1/" + destName + ".hed";
            this.pack.loadPartOne(this.destPartPath);
            this. destPartPath = "/Png_Pack1/" + destName + "_" + destPalette + ".pal";
            this.pack.loadPartTwo(this.destPartPath);
            this. destPartPath = "/Png_Pack1/" + destName + ".dat";
            this.pack.loadPartThree(this.destPartPath);
            this.tempImage = Image.createImage(this.pack.buildBytes(), 0, this.pack.joinedLength);
            this.tempImage2D = new Image2D(Image2D.RGB, this.tempImage);
            this.activeImage2D = this.tempImage2D;
            // In a same-type capture, writing to the shared texture node would recolour the
            // attacker as well, so the duplicate's meshes get a new appearance holding the dest
            // image instead.
            if (this.sourceNodeId == this.destNodeId) {
                this. applyHighlight(this.destGroup);
                // A bishop-vs-bishop ghost is rebuilt here so it copies the duplicate after its
                // new appearance is set; the first one leaves the world.
                if (destName.compareTo("Bishop") == 0) {
                    this. world.removeChild(this.ghostGroup);
                    this. startGhost();
                }
                // Cleared so the next same-type capture builds its own appearance and texture.
                this. highlightAppearance = null;
                this. highlightTexture = null;
            } else {
                ((Texture2D)this. world.find(this.destNodeId - 1)).setImage(this.activeImage2D);
            }
            this.tempImage = null;
            this.tempImage2D = null;
            this.pack.release();
            collectGarbage();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        try {
            // Kill positions depend on pieceType, so they are read only after the dest is chosen.
            this. loadKillPositions(sourceName);
            // Only bishop, rook and king attackers load trail files; for other attackers
            // trailIndex is left unchanged.
            if (sourceName.compareTo("Bishop") == 0 || sourceName.compareTo("Rook") == 0 || sourceName.compareTo("King") == 0) {
                this. loadTrail(sourceName);
            }
            // Timers restart so renderFrame begins the new sequence from frame 0.
            this.framesShown = 0;
            this.destTime = 0;
            this.sourceTime = 0;
            this.animProgress = 0.0f;
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    private void startGhost() {
        this.hasGhost = true;
        // Duplicated from destGroup once destGroup is final, so it copies the appearance the dest
        // has at this point.
        this.ghostGroup = (Group)this.destGroup.duplicate();
        this. world.addChild(this.ghostGroup);
        // Hidden until the dest's death animation is 10 frames from its end.
        this.ghostGroup.setRenderingEnable(false);
        this.ghostGroup.setAlphaFactor(0.5f);
        this. applyGhostAppearance(this.ghostGroup);
    }

    /**
     * Walks the group tree and gives every mesh one shared translucent appearance; it is copied
     * from the first mesh found and reused for all others while ghostAppearance is set.
     */
    private void applyGhostAppearance(Group group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            Node child;
            if ((child = group.getChild(i)) instanceof Group) {
                this. applyGhostAppearance((Group)child);
            } else if (child instanceof Mesh) {
                Mesh mesh = (Mesh)child;
                if (this.ghostAppearance == null) {
                    this.ghostAppearance = (Appearance)mesh.getAppearance(0).duplicate();
                    CompositingMode mode;
                    (mode = new CompositingMode()).setBlending(64);
                    mode.setAlphaThreshold(0.2f);
                    this.ghostAppearance.setCompositingMode(mode);
                }
                if (mesh != null) {
                    mesh.setAppearance(0, this.ghostAppearance);
                }
                mesh.setAlphaFactor(0.5f);
            }
        }
    }

    /**
     * Recursively replaces appearance 0 of every mesh under group with one new Appearance that
     * carries only a texture of activeImage2D; it is built at the first mesh and shared by the
     * rest.
     */
    private void applyHighlight(Group group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            Node child;
            if ((child = group.getChild(i)) instanceof Group) {
                this. applyHighlight((Group)child);
            } else if (child instanceof Mesh) {
                Mesh mesh = (Mesh)child;
                if (this.highlightAppearance == null) {
                    this.highlightAppearance = new Appearance();
                    this.highlightTexture = new Texture2D(this.activeImage2D);
                    this.highlightAppearance.setTexture(0, this.highlightTexture);
                }
                if (mesh != null) {
                    mesh.setAppearance(0, this.highlightAppearance);
                }
            }
        }
    }

    public final void startKingPosition(String paletteName) {
        if (this.sourceGroup != null) {
            this.sourceGroup.setRenderingEnable(false);
        }
        this.sourceGroup = null;
        if (this.destGroup != null) {
            this.destGroup.setRenderingEnable(false);
        }
        this.destGroup = null;
        // The king group (319) becomes the only piece, and these values match the King branch of
        // setPieces.
        this.kingOnly = true;
        this.sourceGroup = (Group)this.world.find(319);
        this.sourceType = 3;
        this.sourceStart = 179;
        this.sourceEnd = this.sourceStart + 12;
        this.sourceKillFrame = 20;
        this.sourceNodeId = 178;
        this.pieceType = 5;
        try {
            this.sourcePartPath = "/Png_Pack1/King.hed";
            this.pack.loadPartOne(this.sourcePartPath);
             this.sourcePartPath = "/Png_Pack1/King_" + paletteName + ".pal";
            this.pack.loadPartTwo(this.sourcePartPath);
             this.sourcePartPath = "/Png_Pack1/King.dat";
            this.pack.loadPartThree(this.sourcePartPath);
            this.packImage = Image.createImage(this.pack.buildBytes(), 0, this.pack.joinedLength);
            this.packImage2D = new Image2D(Image2D.RGB,this.packImage);
            this.activeImage2D = this.packImage2D;
            ((Texture2D)this. world.find(this.sourceNodeId - 1)).setImage(this.activeImage2D);
            this.packImage = null;
            this.packImage2D = null;
            this.pack.release();
            collectGarbage();
            // With pieceType 5 the kill file's last defender row is read and no rows follow it.
            this. loadKillPositions("King");
            this.sourceTransform.setIdentity();
            this.sourceTransform.postTranslate(-144.0f, -25.0f, -129.0f);
            this.sourceTransform.postRotate(-90.0f, 1.0f, 0.0f, 0.0f);
            this.sourceGroup.setTransform(this.sourceTransform);
            this.sourceGroup.setRenderingEnable(true);
            // Time starts after the king's idle, attack and death frames plus 5: 14+11+13+5 = 43
            // frames, time 11395; the sequence then runs 42 more frames, to 85*265 = 22525.
            this.frameCursor = (byte) (this.frameCounts[3][0] + this.frameCounts[3][1] + this.frameCounts[3][2] + 5);
            this.sourceTime = this.frameCursor * 265;
            this.frameCursor += 42;
            this.endTime = this.frameCursor * 265;
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Advances one frame, renders the world into canvasGraphics and returns true while the
     * sequence lasts; the call that passes endTime resets the scene and returns false.
     */
    public final boolean renderFrame(Graphics canvasGraphics) {
        try {
            this. updateTrail();
            this.graphics3D.bindTarget(canvasGraphics);
            if (!(this.kingOnly)) {
                // Loop the defender's idle animation until the kill frame is reached
                if (this. sourceTime < this.sourceKillFrame * 265) {
                    // Example: with a pawn defender (18 idle frames) frameIndex runs 265, 530, ...
                    // 4770 and then back to 0.
                    if (this.frameIndex == frameCounts[this.destType][0] * 265) {
                        this.frameIndex = 0;
                    } else {
                        this.frameIndex += 265;
                    }
                    this.destGroup.animate(this.frameIndex);
                }
                // The attacker plays its idle and attack frames once; for example a rook runs
                // until (30+32)*265 = 16430.
                if (this. sourceTime < (this.frameCounts[this.sourceType][0] + this.frameCounts[this.sourceType][1]) * 265) {
                    this.sourceTime += 265;
                    this.sourceGroup.animate(this.sourceTime);
                    this.animProgress += 1.0f;
                } else {
                    // Attack finished - loop the attacker's idle frames
                    if (this.frameIndex == frameCounts[this.sourceType][0] * 265) {
                        this.frameIndex = 0;
                    } else {
                        this.frameIndex += 265;
                    }
                    // A knight attacker is moved to a fixed spot once its attack ends, overriding
                    // the transform updateTransforms set earlier in this frame.
                    if (this.sourceType == 1) {
                        this.sourceTransform.setIdentity();
                        this.sourceTransform.postTranslate(-90.0f, 0.0f, -85.0f);
                        this.trailDepth -= 20;
                        this.sourceTransform.postRotate(-90.0f, 1.0f, 0.0f, 0.0f);
                        this.sourceTransform.postRotate(this.sourceYaw, 0.0f, 0.0f, 1.0f);
                        this.sourceGroup.setTransform(this.sourceTransform);
                    }
                    this.sourceGroup.animate(this.frameIndex);
                }
                // Bishop/Queen: trigger glow effects at specific frames
                if (this. bishopFlag && this. sourceTime == 5565) {
                    this.glowLarge.reset(this.offset);
                    this.glowSmall.reset(this.offset);
                }
                if (this. queenFlag) {
                    // With the queen's kill frame 26, the glows start at 25*265 = 6625 and stop at
                    // 29*265 = 7685.
                    if (this. sourceTime == (this. sourceKillFrame - 1) * 265) {
                        this.glowLarge.reset(this.offset);
                        this.glowSmall.reset(this.offset);
                    }
                    if (this.sourceTime == (this.sourceKillFrame + 3) * 265) {
                        this. queenFlag = false;
                        this.glowLarge.hideSprites();
                        this.glowSmall.hideSprites();
                    }
                }
                // Kill moment: reset animation frame, notify host, compute defender death frame
                if (this. sourceTime == this. sourceKillFrame * 265) {
                    this.frameIndex = 0;
                    // The dest's death starts after its idle and attack frames (4 more for a
                    // knight) and ends after its death frames; for example a pawn defender gives
                    // destTime 30*265 = 7950 and endTime 43*265 = 11395.
                    this. frameCursor = (byte) (this.frameCounts[this.destType][0] + this.frameCounts[this.destType][1]);
                    if (this.destType == 1) {
                        this.frameCursor += 4;
                    }
                    this. destTime = this. frameCursor * 265;
                    this. frameCursor += this.frameCounts[this.destType][2];
                    this. endTime = this. frameCursor * 265;
                    try {
                        // Tells the host that a capture happened; drawAtFrame clears the flag at
                        // frame 10.
                        this.host.setCaptureFlag(true);
                    } catch (Exception ex) {}
                } else if (this.destTime > 0) {
                    this.destTime += 265;
                    // Until 10 frames before the end, the ghost plays the death animation
                    // alongside the dest; after that it shows and rises.
                    if (this. destTime <= (this. frameCursor - 10) * 265 && this. hasGhost) {
                        this.ghostGroup.animate(this.destTime);
                    } else if (this.hasGhost) {
                        // Fading ghost rises after death
                        this.ghostGroup.setRenderingEnable(true);
                        // translate adds to the current position, so steps of 0, 10, 20 and 30
                        // give a total rise of 60 after four frames.
                        this.ghostGroup.translate(0.0f, this.ghostRise, 0.0f);
                        this.ghostRise += 10.0f;
                    }
                    this.destGroup.animate(this.destTime);
                }
                if (this.animProgress > 0.0f) {
                    this.animProgress += 1.0f;
                }
                // Update glow particle effects
                if (this. bishopFlag) {
                    this.glowLarge.update(false);
                    this.glowSmall.update(false);
                } else if (this. queenFlag) {
                    this.glowLarge.update(this. queenFlag);
                    this.glowSmall.update(this. queenFlag);
                }
                this.graphics3D.render(this. world);
                this.graphics3D.releaseTarget();
                // Before the kill destTime is 0, so frames keep returning true until the death
                // animation passes endTime.
                if (this.destTime <= this. endTime) {
                    this.framesShown++;
                    return true;
                }
                if (this.destTime > this. endTime) {
                    this. reset();
                    return false;
                }
                return false;
            } else if (!(this.kingOnly)) {
                return false;
            } else {
                // King-only sequence: animate, then check for the end
                this.sourceTime += 265;
                this.sourceGroup.animate(this.sourceTime);
                this.graphics3D.setViewport(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                this.graphics3D.render(this. world);
                this.graphics3D.releaseTarget();
                if (this.sourceTime <= this. endTime) {
                    this.framesShown++;
                    return true;
                }
                if (this.sourceTime <= this. endTime) {
                    return false;
                }
                this. reset();
                return false;
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            // The target is released on error because binding a Graphics3D that is already bound
            // throws, which would break the next frame.
            this.graphics3D.releaseTarget();
            return false;
        }
    }

    public final void reset() {
        this.frameIndex = 0;
        if (this. bishopFlag) {
            this.glowLarge.hideSprites();
            this.glowSmall.hideSprites();
        }
        // Trail quads are children of sourceGroup, so they are detached before sourceGroup is
        // dropped.
        if (this.trailBuilt && this.sourceGroup != null) {
            for (int i = 0; i < this.trailCount; i++) {
                this.trailMeshes[i].setRenderingEnable(false);
                this.sourceGroup.removeChild(this.trailMeshes[i]);
                this.trailBuilt = false;
                this.trailMeshes[i] = null;
            }
        }
        if (this.hasGhost) {
            this.ghostGroup.setRenderingEnable(false);
            this. world.removeChild(this.ghostGroup);
            // The ghost leaves the world and its rise restarts from 0 for the next capture.
            this.ghostRise = 0.0f;
            this.ghostGroup = null;
            this.hasGhost = false;
        }
        if (this.sourceGroup != null) {
            this.sourceGroup.setRenderingEnable(false);
            this.sourceGroup = null;
        }
        if (this.destGroup != null) {
            // Only a same-type duplicate was added to the world, so only it is removed; the
            // original groups stay in the world, hidden.
            if (this.sourceNodeId == this.destNodeId) {
                this. world.removeChild(this.destGroup);
            }
            this.destGroup.setRenderingEnable(false);
            this.destGroup = null;
        }
        collectGarbage();
    }

    private void loadTrail(String pieceName) {
        try {
            // File layout: start frame, pair count, quad count, pairCount*2 byte indices, then
            // trailCount points for each of the two paths.
            this. trailIndex = 0;
            this. trailBuilt = true;
            String trailDataFile = "/D3/Trail_Data/" + pieceName + ".txt";
            TokenReader reader = new TokenReader(trailDataFile);
            this.trailSegments = reader.readInt();
            this.trailPairCount = reader.readInt();
            this.trailCount = reader.readInt();
            this.trailRanges = new byte[this. trailPairCount * 2];
            this.trailMeshes = new Mesh[this.trailCount];
            for (int i = 0; i < this. trailPairCount * 2; i++) {
                this.trailRanges[i] = reader.readByte();
            }
            // One spare triple each, so the neighbour point read for the last quad stays inside
            // the array.
            this.trailPositions = new float[(this. trailCount + 1) * 3];
            this. trailTargets = new float[(this. trailCount + 1) * 3];
            for (int i = 0; i < this.trailCount * 3; i++) {
                this.trailPositions[i] = reader.readFloat();
            }
            for (int i = 0; i < this.trailCount * 3; i++) {
                this. trailTargets[i] = reader.readFloat();
            }
            reader.close();
            int positionIndex = 0;
            int targetIndex = 0;
            // Quad i joins points i and i+1 of both paths; the indices step by one point (3
            // floats), so neighbouring quads share an edge.
            for (int quad = 0; quad < this.trailCount; quad++) {
                this. buildTrailQuad(this.trailPositions[positionIndex], this.trailPositions[positionIndex+1], this.trailPositions[positionIndex+2], this.trailPositions[positionIndex+3], this.trailPositions[positionIndex+4], this.trailPositions[positionIndex+5], this.trailTargets[targetIndex], this.trailTargets[targetIndex+1], this.trailTargets[targetIndex+2], this.trailTargets[targetIndex+3], this.trailTargets[targetIndex+4], this.trailTargets[targetIndex+5], quad);
                positionIndex+=3;
                targetIndex+=3;
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Builds one hidden, faint mesh from two position-path points and two target-path points and
     * attaches it to sourceGroup, so it moves with the attacker.
     */
    private void buildTrailQuad(
        float x1, float y1, float z1, float x2, float y2, float z2,
         float x3, float y3, float z3, float x4, float y4, float z4,int index)
    {
        // Fill the shared quad with the four corners, shifted back 130 units on z
         quadCoords[0]=(short)x3;
         quadCoords[1]=(short)y3;
         quadCoords[2]=(short)(z3-130);

         quadCoords[3]=(short)x1;
         quadCoords[4]=(short)y1;
         quadCoords[5]=(short)(z1-130);

         quadCoords[6]=(short)x4;
         quadCoords[7]=(short)y4;
         quadCoords[8]=(short)(z4-130);

         quadCoords[9]=(short)x2;
         quadCoords[10]=(short)y2;
         quadCoords[11]=(short)(z2-130);

         // Corners are written as target i, position i, target i+1, position i+1 and truncated to
         // short, so strip indices 0-1-2-3 make two triangles across the band; component size 2
         // matches the short array.
         this.trailVertices= new VertexArray(this.quadCoords.length/3,3,2);
         // VertexArray.set copies the values, so the static array can be refilled for the next
         // quad without changing earlier meshes.
         this.trailVertices.set(0,this.quadCoords.length/3,this.quadCoords);

         // All four colour entries are equal, so each quad has one flat colour.
         this.trailColors=new VertexArray(this.quadColors.length/3,3,1);
         this.trailColors.set(0,this.quadColors.length/3,this.quadColors);

         this.trailBuffer=new VertexBuffer();
         // Scale 1 and no bias keep the short coordinates as given.
         this.trailBuffer.setPositions(trailVertices,1.0f,null);
         this.trailBuffer.setColors(this.trailColors);

         this.trailStrip=new TriangleStripArray(this.quadIndices,this.quadStripLen);

        // All quads share trailMaterial and its blend mode; only the alpha factor is set on each
        // mesh.
        this.trailMeshes[index]=new Mesh(trailBuffer,trailStrip,trailMaterial);
        this.trailMeshes[index].setRenderingEnable(false);

        this.trailBlend.setBlending(64);
        trailMaterial.setCompositingMode(trailBlend);

        this.trailMeshes[index].setAlphaFactor(0.2f);

        this.sourceGroup.addChild(this.trailMeshes[index]);
        this.trailVertices=null;
        this.trailColors=null;
        this.trailBuffer=null;
        this.trailStrip=null;
    }

    private void loadKillPositions(String pieceName) {
        try {
            this.killPath = "/D3/Positions/" + pieceName + "_Kill.txt";
            TokenReader reader = new TokenReader(this.killPath);
            // First line: the attacker position, shared by every defender row.
            this.sourceX = reader.readFloat();
            this.sourceY = reader.readFloat();
            this.sourceZ = reader.readFloat();
            // Skip to the row for the current defender type
            for (int i = 0; i < this.pieceType; i++) {
                reader.readLine();
            }
            // The defender row holds both yaws and then the defender position.
            this.sourceYaw = reader.readFloat();
            this.destYaw = reader.readFloat();
            this.destX = reader.readFloat();
            this.destY = reader.readFloat();
            this.destZ = reader.readFloat();
            // Skips the rows after the chosen one, so for pieceType 0..5 six defender rows are
            // passed in all.
            for (int i = 0; i < 5 - this.pieceType; i++) {
                reader.readLine();
            }
            this.camX = reader.readFloat();
            this.camY = reader.readFloat();
            this.camZ = reader.readFloat();
            // Three values after the camera position are read and discarded.
            reader.readFloat();
            reader.readFloat();
            reader.readFloat();
            this.camPitch = reader.readFloat();
            this.camRoll = reader.readFloat();
            this.camYaw = reader.readFloat();
            this.lookX = reader.readFloat();
            this.lookY = reader.readFloat();
            this.lookZ = reader.readFloat();
            this.killFrame = reader.readByte();
            reader.close();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    private static void collectGarbage() {
        // Requests collection twice and then sleeps 1 ms, letting other threads run.
        System.gc();
        Runtime.getRuntime().gc();
        try {
            Thread.sleep(1L);
        } catch (Exception ex) {}
    }

    /**
     * Draws intro frame frameNum with the pieces in their time-0 pose, placed by the interpolated
     * keyframe matrices, into the back buffer, then blits it; frames up to 2 are clipped to a
     * centred box and later ones slide.
     */
    public final void drawAtFrame(Graphics canvasGraphics, int frameNum) {
        try {
            // Frame 10 clears the capture flag that renderFrame set at the kill moment.
            if (frameNum == 10 && !(this.kingOnly)) {
                this.host.setCaptureFlag(false);
            }
            if (!(this.kingOnly)) {
                this.sourceTime = 0;
                this.destTime = 0;
                this.sourceGroup.animate(this.sourceTime);
                this.destGroup.animate(this.destTime);
                // Frames are clamped: 39 and above use the last keyframe 38, and 2 or below use
                // frame 0.
                if (frameNum >= 39) {
                    frameNum = 38;
                }
                if (frameNum <= 2) {
                    frameNum = 0;
                }
                this.sourceGroup.setRenderingEnable(true);
                this.destGroup.setRenderingEnable(true);
                // The camera node keeps an identity transform; the translated cameraTransform is
                // passed to setCamera further down.
                this.cameraTransform.setIdentity();
                this.camera.setTransform(this.cameraTransform);
                if (frameNum <= 2) {
                    this.cameraTransform.postTranslate(-164.0f, 0.0f, 2000.0f);
                } else {
                    this.cameraTransform.postTranslate(-144.0f, -40.0f, 2000.0f);
                }
                // Each node's stored transform is set to identity and the keyframe matrix goes
                // into the Transform passed to render, so the stored transform adds nothing to it.
                this. loadKeyframe(0, frameNum);
                this.boardTransform.setIdentity();
                this.board.setTransform(this.boardTransform);
                this.boardTransform.set(this.matrixBuffer);
                this. loadKeyframe(1, frameNum);
                this.sourceTransform.setIdentity();
                this.sourceGroup.setTransform(this.sourceTransform);
                this.sourceTransform.set(this.matrixBuffer);
                this. loadKeyframe(2, frameNum);
                this.destTransform.setIdentity();
                this.destGroup.setTransform(this.destTransform);
                this.destTransform.set(this.matrixBuffer);
                this.sourceGroup.setRenderingEnable(true);
                this.destGroup.setRenderingEnable(true);
            } else {
                // king_only frame draw
                if (this. kingOnly) {
                    this.sourceTime = 0;
                    this.sourceGroup.animate(this.sourceTime);
                    if (frameNum >= 39) {
                        frameNum = 38;
                        this.sourceTime = 10335;
                    }
                    if (frameNum <= 2) {
                        frameNum = 0;
                    }
                    this.sourceGroup.setRenderingEnable(true);
                    this.cameraTransform.setIdentity();
                    this.camera.setTransform(this.cameraTransform);
                    if (frameNum <= 2) {
                        this.cameraTransform.postTranslate(-164.0f, 0.0f, 2000.0f);
                    } else {
                        this.cameraTransform.postTranslate(-144.0f, -40.0f, 2000.0f);
                    }
                    this. loadKeyframe(0, frameNum);
                    this.boardTransform.setIdentity();
                    this.board.setTransform(this.boardTransform);
                    this.boardTransform.set(this.matrixBuffer);
                    this. loadKeyframe(1, frameNum);
                    this.sourceTransform.setIdentity();
                    this.sourceGroup.setTransform(this.sourceTransform);
                    this.sourceTransform.set(this.matrixBuffer);
                }
            }
            // The back buffer is blacked out before the first pass.
            this.backGraphics.setColor(0, 0, 0);
            this.backGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            this.board.setRenderingEnable(true);
            this.sourceGroup.setRenderingEnable(true);
            this.graphics3D.bindTarget(this.backGraphics);
            this.graphics3D.setCamera(this.camera, this.cameraTransform);
            // First pass: a clear with no background, then the board alone.
            this.graphics3D.clear(null);
            this.graphics3D.render(this.board, this.boardTransform);
            this.graphics3D.releaseTarget();
            // Second pass binds with a depth buffer and clears with the colour-disabled
            // background, so only depth resets and the pieces draw over the board without being
            // hidden by it.
            this.graphics3D.bindTarget(this.backGraphics, true, 0);
            this.graphics3D.clear(this.background);
            this.graphics3D.setCamera(this.camera, this.cameraTransform);
            this.graphics3D.render(this.sourceGroup, this.sourceTransform);
            if (!(this.kingOnly)) {
                this.graphics3D.render(this.destGroup, this.destTransform);
            }
            this.graphics3D.releaseTarget();
            canvasGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // Sliding frames clear the whole canvas to black first, since the image moves away
            // from what was drawn before.
            if (frameNum > 2) {
                canvasGraphics.setColor(0, 0, 0);
                canvasGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
            if (frameNum <= 2) {
                canvasGraphics.setClip(GameCanvas.centerX - GameCanvas.clipWidth / 2, GameCanvas.centerY - GameCanvas.clipHeight / 2, GameCanvas.clipWidth, GameCanvas.clipHeight);
                canvasGraphics.drawImage(this.backBuffer, GameCanvas.centerX, GameCanvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                // The image is drawn frameNum slide steps from the centre; for example frame 10
                // with slideStepX 3 lands at centerX + 30.
                canvasGraphics.drawImage(this.backBuffer, (int)(GameCanvas.centerX + frameNum * this.host.slideStepX), (int)(GameCanvas.centerY + frameNum * this.host.slideStepY), Graphics.HCENTER | Graphics.VCENTER);
            }
        } catch (Exception exc) {
            System.out.println("Exception in e" + exc);
            this.graphics3D.releaseTarget();
        }
    }

    /**
     * Fills frames fromFrame+1..toFrame of one table by linear blending of each of the 16
     * components, rewriting toFrame with its own end value. Example: span 38 with a component
     * going from 0 to 3.8 gives a step of 0.1, so frame 19 holds 1.9.
     */
    private void interpolateKeyframes(int table, int fromFrame, int toFrame) {
        int span;
        // Zero or negative spans leave the table untouched.
        if ((span = toFrame - fromFrame) <= 0) {
            return;
        }
        float[] deltas = new float[this.componentCount];
        for (byte component = this.minComponent; component <= this.maxComponent; component++) {
            deltas[component] = (this.keyframes[table][toFrame][component] - this.keyframes[table][fromFrame][component]) / span;
        }
        // step is a byte, which covers spans up to 127; the shown calls use 38.
        for (byte step = 1; step <= span; step++) {
            for (byte component = this.minComponent; component <= this.maxComponent; component++) {
                this.keyframes[table][fromFrame + step][component] = this.keyframes[table][fromFrame][component] + step * deltas[component];
            }
        }
    }

    /**
     * Copies one frame's matrix into matrixBuffer; callers pass it to Transform.set right after,
     * before the next load overwrites it.
     */
    private void loadKeyframe(int table, int frame) {
        for (int i = 0; i < 16; i++) {
            this.matrixBuffer[i] = this.keyframes[table][frame][i];
        }
    }
}
