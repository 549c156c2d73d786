/*
 * Drives an OpenGL live-wallpaper scene of a tornado with clouds, ground, sun particles and
 * lightning flashes, configured entirely from SharedPreferences. Preference handling records
 * texture and mesh choices as resource indices in int fields, where -1 means nothing is pending;
 * create and render pass those fields to rebindTextures or loadMesh and then reset them to -1. The
 * ready flag gates render, touch, drag and resize, and is false while create loads meshes, while
 * resume runs and after dispose. Each frame, render advances timers and the flash state, turns the
 * drag-driven rotation into a camera position, then draws a fixed sequence of passes, each with
 * its own GL state. resume re-rolls selected presets by writing them to the preferences, so the
 * changes come back through onSharedPreferenceChanged.
 */
package app.tornado;

import util.MatrixCache;
import util.RandomUtil;
import util.TouchPoint;

import android.content.SharedPreferences;
import android.opengl.GLES20;

import light.LightSource;

import platform.AppContext;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

import graphics.GlApi;
import graphics.MeshBuffer;
import graphics.MeshSource;
import graphics.ViewCamera;

import wallpaper.core.BaseWallpaperListener;
import wallpaper.core.WallpaperRenderer;

import effects.ParticleSourceAdapter;

import particles.ParticleBatch;
import particles.ParticleEffect;

import shader.ShaderProgram;

/**
 * All mutable scene state lives in instance fields shared by the lifecycle, input and preference
 * callbacks; the ready flag is the one guard that keeps render, touch, drag and resize away from
 * half-built state.
 */
public final class TornadoScene extends BaseWallpaperListener {

    /**
     * Kept so resume and the tornadoPredef branch can open editors; dispose sets it to null after
     * unregistering.
     */
    private SharedPreferences prefs;

    /**
     * Registers before the field is set and reads no setting yet; the first full read happens when
     * create calls onSharedPreferenceChanged with a null key.
     */
    public TornadoScene(SharedPreferences prefs) {
        prefs.registerOnSharedPreferenceChangeListener(this);
        this.prefs = prefs;
    }

    /**
     * Must run before render, resize and the per-key preference branches, because it builds the
     * shaders, cameras, meshes, textures and emitters those paths use. The order inside matters:
     * preferences are read first so the pending indices exist, cameras are built before
     * activeCamera is chosen, and textures are loaded before the emitters that wrap dustFx and
     * rainTexture.
     */
    @Override
    public final void create() {
        // check device
        if (AppContext.graphics.width() > 1000 || AppContext.graphics.height() > 1000) {
            // fastDevice ends true only for a screen above 1000 in either dimension whose CPU is
            // not both multi-core and above the 1200000 frequency threshold; e.g. 1080x1920 with
            // one core gives true, with four cores above the threshold false. Its effect in the
            // shown code is the default battery setting.
            fastDevice = true;
            if (WallpaperRenderer.cpuCount >= 2 && WallpaperRenderer.maxCpuFreq > 1200000)
                fastDevice = false;
        } else {
            fastDevice = false;
        }
        ShaderProgram.pedantic = false;

        // load shaders
        mainShader = new ShaderProgram(WallpaperRenderer.readText(WallpaperRenderer.openCompressedStream(9)), WallpaperRenderer.readText(WallpaperRenderer.openCompressedStream(8)));
        // Like mainShader above, each program is compiled from two texts read out of fixed
        // numbered compressed streams; no preference changes which streams are used.
        ringShader = new ShaderProgram(WallpaperRenderer.readText(WallpaperRenderer.openCompressedStream(5)), WallpaperRenderer.readText(WallpaperRenderer.openCompressedStream(4)));
        tornadoShader = new ShaderProgram(WallpaperRenderer.readText(WallpaperRenderer.openCompressedStream(1)), WallpaperRenderer.readText(WallpaperRenderer.openCompressedStream(0)));
        particleShader = new ShaderProgram(WallpaperRenderer.readText(WallpaperRenderer.openCompressedStream(64)), WallpaperRenderer.readText(WallpaperRenderer.openCompressedStream(63)));
        lightningShader = new ShaderProgram(WallpaperRenderer.readText(WallpaperRenderer.openCompressedStream(66)), WallpaperRenderer.readText(WallpaperRenderer.openCompressedStream(65)));
        // With a null key every setting is read, applyBatteryFps runs and every pending texture
        // and mesh index is set; this branch touches neither the cameras nor sunEmitter, which do
        // not exist yet.
        onSharedPreferenceChanged(prefs, null);
        // Input can arrive from here on, but onTouchDown and onDrag ignore it until ready is true.
        AppContext.input.addListener(this);
        // create cameras
        this.leftCamera = new ViewCamera(AppContext.graphics.width(), AppContext.graphics.height());
        this.rightCamera = new ViewCamera(AppContext.graphics.width(), AppContext.graphics.height());
        this.leftCamera.position.set(cameraStart);
        this.rightCamera.position.set(cameraStart);
        this.leftCamera.fieldOfView = 67;
        this.rightCamera.fieldOfView = 67;
        this.leftCamera.lookAt(lookAtPoint.x, lookAtPoint.y, lookAtPoint.z);
        this.rightCamera.lookAt(lookAtPoint.x, lookAtPoint.y, lookAtPoint.z);
        this.leftCamera.near = 0.1f;
        this.leftCamera.far = 1000f;
        this.rightCamera.near = 0.1f;
        this.rightCamera.far = 1000f;
        // After aiming at lookAtPoint, direction and up are both tipped 10 degrees about X so they
        // stay perpendicular; render repositions the camera and calls lookAt again every frame.
        this.leftCamera.direction.rotate(Vector3.X, -10.0F);
        this.leftCamera.up.rotate(Vector3.X, -10.0F);
        this.rightCamera.direction.rotate(Vector3.X, -10.0F);
        this.rightCamera.up.rotate(Vector3.X, -10.0F);
        // Portrait uses leftCamera and landscape uses rightCamera; resize repeats this choice.
        this.activeCamera = AppContext.graphics.width() < AppContext.graphics.height() ? this.leftCamera : this.rightCamera;
        // cameraOffset is the unrotated eye position that render turns by rotation and tilt each
        // frame; here it starts at (0, 2, 25).
        cameraOffset.set(cameraStart);

        // All eight pending indices were just set by the preference read, so every texture loads;
        // resetting them to -1 afterwards means a later prefsChanged reload in render touches only
        // the indices a preference branch set again.
        rebindTextures(tornadoShapeTexture, backTexture, floorTexture, dustTexture, cloudTexture,
                sunHighIndex, sunLowIndex, ringTexture);
        tornadoShapeTexture = -1;
        backTexture = -1;
        floorTexture = -1;
        dustTexture = -1;
        cloudTexture = -1;
        sunHighIndex = -1;
        sunLowIndex = -1;
        ringTexture = -1;

        // Each index >= 0 gets its mesh loaded once. Afterwards all of them are set to -1, since
        // only create consumes them.
        // ready stays false while meshes load, so render and the touch handlers skip the scene.
        this.ready = false;
        if (this.tornadoMeshIndex >= 0) {
            this.tornadoMesh = WallpaperRenderer.loadMesh(this.tornadoMeshIndex, true, true);
        }
        if (this.groundMeshIndex >= 0) {
            this.groundMesh = WallpaperRenderer.loadMesh(this.groundMeshIndex, true, true);
        }
        if (this.skyMeshIndex >= 0) {
            this.skyMesh = WallpaperRenderer.loadMesh(this.skyMeshIndex, true, true);
        }
        if (this.floorMeshIndex >= 0) {
            this.floorMesh = WallpaperRenderer.loadMesh(this.floorMeshIndex, true, false);
        }
        if (this.lightningMeshIndex >= 0) {
            this.lightningMesh = WallpaperRenderer.loadMesh(this.lightningMeshIndex, false, false);
        }
        this.ready = true;
        this.tornadoMeshIndex = -1;
        this.floorMeshIndex = -1;
        this.skyMeshIndex = -1;
        this.groundMeshIndex = -1;
        this.lightningMeshIndex = -1;

        // The sun emitter draws with dustFx, the texture loaded from sunHighIndex, and sits at
        // (25, cameraDistance, -65), the same point the LightSource below targets; cameraDistance
        // comes from the back preset and is 15, 20 or 30.
        this.sunEmitter = ParticleEffect.create(95.0F, 95.0F, new ParticleSourceAdapter(this.dustFx));
        // SRC_ALPHA with ONE is additive blending, so overlapping particles brighten rather than
        // cover each other; every emitter here uses it.
        this.sunEmitter.setBlendFunction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
        this.sunEmitter.setPosition(25, this.cameraDistance, -65.0F);

        // The five smaller emitters share rainTexture, loaded from sunLowIndex, with first
        // arguments 0.5, 1, 2, 1.5 and 1; their positions at y 50 are replaced every frame in
        // render while the sun is enabled.
        this.emitterA = ParticleEffect.create(0.5F, 0.5F, new ParticleSourceAdapter(this.rainTexture));
        this.emitterA.setBlendFunction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
        this.emitterA.setPosition(0.0F, 50, 13);
        this.emitterB = ParticleEffect.create(1.0F, 1.0F, new ParticleSourceAdapter(this.rainTexture));
        this.emitterB.setBlendFunction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
        this.emitterB.setPosition(0.0F, 50, 14);
        this.emitterC = ParticleEffect.create(2.0F, 2.0F, new ParticleSourceAdapter(this.rainTexture));
        this.emitterC.setBlendFunction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
        this.emitterC.setPosition(0.0F, 50, 15);
        this.emitterD = ParticleEffect.create(1.5F, 1.5F, new ParticleSourceAdapter(this.rainTexture));
        this.emitterD.setBlendFunction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
        this.emitterD.setPosition(0.0F, 50, 16);
        this.emitterE = ParticleEffect.create(1.0F, 1.0F, new ParticleSourceAdapter(this.rainTexture));
        this.emitterE.setBlendFunction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
        this.emitterE.setPosition(0.0F, 50, 17);
        // The batch and the light source take activeCamera as it is now; render copies the current
        // activeCamera position into the light source on each sun frame, so a later switch by
        // resize is followed there.
        this.particleBatch = new ParticleBatch(new ShaderBinding(this.activeCamera, this.particleShader));
        this.lightSource = new LightSource(this.activeCamera.position, new Vector3(25.0F, this.cameraDistance, -65.0F));
        this.ready = true;
    }

    /**
     * Records where a touch starts, so the first onDrag step measures from this point instead of
     * from the previous gesture's last position; touches before create finishes are dropped.
     */
    @Override
    public final void onTouchDown(int x, int y, int i, int button) {
        if (this.ready) {
            this.touchX = (x);
            this.touchY = (y);
            touchPos.x = (x);
            touchPos.y = (y);
        }
    }

    private boolean cameraEnabled;
    private boolean groundEnabled;
    private boolean thundersEnabled;
    private boolean cloudsEnabled;
    private boolean sunEnabled;
    private boolean tornadoEnabled;
    /**
     * When false, render zeroes spinVelocity every frame, so drags stop turning the camera.
     */
    private boolean animateLeftRight;

    /**
     * Each flag lets resume replace one preset with a random different value once the interval has
     * passed.
     */
    private boolean tornadoRandom;
    private boolean dustRandom;
    private boolean speedRandom;
    private boolean cloudsRandom;
    private boolean groundRandom;
    private boolean sunRandom;
    /**
     * Start time and length of the randomisation interval; random_count_pref is in seconds, so the
     * default 1800 becomes 1800000 ms, half an hour.
     */
    private long lastRandomTime;
    private int randomIntervalMs;
    /**
     * Last randomly chosen option per preset; resume refuses to repeat it, and because int fields
     * start at 0, the first roll after startup never yields option 0.
     */
    private int lastTornadoIndex;
    private int lastDustIndex;
    private int lastSpeedIndex;
    private int lastBackIndex;
    private int lastFloorIndex;
    private int lastSunIndex;

    /**
     * Pending mesh resource indices: set by the null-key preference read, consumed and reset to -1
     * by create.
     */
    private int groundMeshIndex;
    private int floorMeshIndex;
    private int skyMeshIndex;
    private int tornadoMeshIndex;
    private int lightningMeshIndex;

    /**
     * Pending texture resource indices, -1 when nothing is waiting; the preset setters write them
     * and rebindTextures consumes them in create or on the next render after prefsChanged.
     */
    private int tornadoShapeTexture;
    private int backTexture;
    private int floorTexture;

    /**
     * Scale of the camera wobble in render, set from cameraSpeed_pref: orbitX and orbitZ swing
     * between plus and minus this value.
     */
    private float sunDistance;
    private int dustTexture;
    /**
     * Multiplier from tornadoSpeed_pref on how fast timeU and elapsedTime grow.
     */
    private float speedScale;
    /**
     * Height from the back preset, used as the y of both the sun emitter and the light source
     * target.
     */
    private float cameraDistance;
    private int cloudTexture;
    private int sunHighIndex;
    private int sunLowIndex;
    private int ringTexture;
    /**
     * Meshes loaded once in create and never replaced by preference changes.
     */
    private MeshSource floorMesh;
    private MeshSource skyMesh;
    private MeshSource groundMesh;
    private MeshSource tornadoMesh;
    private MeshSource lightningMesh;
    /**
     * Texture holders filled by rebindTextures: sunMesh from backTexture, cloudMesh from
     * floorTexture, ringMesh from tornadoShapeTexture, dustMesh from dustTexture, cloudShadowMesh
     * from cloudTexture, rainTexture from sunLowIndex and boltTexture from ringTexture. Each is
     * disposed before its replacement loads.
     */
    private MeshBuffer sunMesh;
    private MeshBuffer cloudMesh;
    private MeshBuffer ringMesh;
    private MeshBuffer dustMesh;
    private MeshBuffer cloudShadowMesh;
    private MeshBuffer rainTexture;
    private MeshBuffer boltTexture;
    private ShaderProgram particleShader;
    private ShaderProgram lightningShader;
    private ParticleEffect sunEmitter;
    private ParticleEffect emitterA;
    private ParticleEffect emitterB;
    private ParticleEffect emitterC;
    private ParticleEffect emitterD;
    private ParticleEffect emitterE;
    private ParticleBatch particleBatch;
    /**
     * Texture from sunHighIndex that create wraps in the adapter given to sunEmitter.
     */
    private MeshBuffer dustFx;
    /**
     * Created in create and rebuilt when back_pref changes, so its target follows the new
     * cameraDistance.
     */
    private LightSource lightSource;

    /**
     * Drag multiplier from animLRSpeed_pref, between 0.2 and 1.0.
     */
    private float animSpeed;
    /**
     * Per-frame decay factor for power, set to 0.99 on each frame that runs the flash logic.
     */
    private float frameFactor;
    /**
     * Flash strength sent to the lightning shader as u_power; zero between flashes, it decays by a
     * factor of about 0.84 per frame during one.
     */
    private float fluctuation;
    /**
     * Frame time in seconds, clamped between 0.0001 and 0.1.
     */
    private float frameDelta;
    private boolean ready;
    /**
     * Shader time in [0, 1], wrapped back to 0 once it passes 1.
     */
    private float elapsedTime;
    /**
     * Random value in [0, 32) picked at each flash start and sent as u_Y.
     */
    private float lightningOffset;
    /**
     * Shader time that grows without wrapping.
     */
    private float timeU;
    /**
     * Camera turn about Y in degrees, held in [-60, 310] by render.
     */
    private float rotation;
    /**
     * Angle in radians driving the camera wobble; it grows by 0.5 per second without wrapping.
     */
    private float orbitAngle;
    /**
     * Particle shader time in radians, wrapped to stay within one full turn.
     */
    private float phase;
    /**
     * Cloud brightness factor sent as u_power; it rests at 1 and jumps to 2..5 after each flash
     * fades. Starting at 0, the first flash frame decays it below 1.001 and so starts a flash at
     * once.
     */
    private float power;
    /**
     * Turn speed in degrees per second added to rotation; drags push it and render damps it.
     */
    private float spinVelocity;
    /**
     * Last touch position in pixels; onDrag measures each step from touchX.
     */
    private float touchX;
    private float touchY;

    /**
     * Either leftCamera or rightCamera, chosen by screen shape in create and resize.
     */
    private ViewCamera activeCamera;
    private ViewCamera leftCamera;
    private ViewCamera rightCamera;
    /**
     * Unrotated eye position, reset to cameraStart in create and resize.
     */
    private Vector3 cameraOffset = new Vector3();

    /**
     * Horizontal drag step, the x movement divided by 5 in portrait or 10 in landscape.
     */
    float dragDelta = 0.0f;

    private ShaderProgram tornadoShader = null;
    private ShaderProgram ringShader = null;
    private ShaderProgram mainShader = null;

    /**
     * Public and static, so any code that changes them moves the aim and start point of every
     * scene instance.
     */
    public static Vector3 lookAtPoint = new Vector3(-6.0f, 10.0f, 0);
    public static Vector3 cameraStart = new Vector3(0, 2f, 25.0f);

    /**
     * Static scratch values that render reuses to build the camera position each frame; all
     * instances share them.
     */
    static Matrix4 tmpMatrix = new Matrix4();
    static Vector3 tmpVector = new Vector3();

    /**
     * Static holder of the last touch-down position, shared by all instances.
     */
    static TouchPoint touchPos = new TouchPoint();

    private boolean fastDevice;

    /**
     * Holds the array computeNormalMatrix returns for the current frame, passed to the ring and
     * main shaders.
     */
    private final MatrixCache normalMatrix = new MatrixCache();
    /**
     * Scratch for the inverted view matrix; computeNormalMatrix overwrites it each call.
     */
    private final Matrix4 tmpInverse = new Matrix4();
    /**
     * Scratch whose values array computeNormalMatrix fills before cloning it.
     */
    private final MatrixCache normalCache = new MatrixCache();
    /**
     * Copy of the combined matrix handed to the lightning shader.
     */
    private final Matrix4 viewMatrix = new Matrix4();

    /**
     * Light position for the ring and main shaders; rebuilt from lightOffsetBase on each sun frame
     * and reset to it when sunBox_pref changes, so with the sun off it keeps its last value.
     */
    private final Vector3 lightOffset = new Vector3(30, 10, 10);
    private final Vector3 lightOffsetBase = new Vector3(30, 10, 10);

    // Inverse-transpose of the view rotation (translation dropped), used as the 3x3 normal matrix
    private float[] computeNormalMatrix(final Matrix4 mat) {
        Matrix4 tmp = tmpInverse;
        final float[] v = mat.val;
        final float[] d = tmp.val;
        // Copies the view so the camera's own matrix is not changed by the inversion below.
        System.arraycopy(v, 0, d, 0, d.length);
        // Matrix4 is column-major, so elements 12 to 14 hold the translation; zeroing them leaves
        // only rotation and scale.
        d[12] = 0.0f;
        d[13] = 0.0f;
        d[14] = 0.0f;
        // Matrix4.inv inverts the array in place and returns false, leaving it unchanged, for a
        // singular matrix; the result is not checked here.
        Matrix4.inv(d);
        final float[] m = normalCache.values;
        // Reading d row by row (0, 4, 8 is its first row) and storing each row as a column
        // transposes the upper 3x3, giving the inverse-transpose in column-major order.
        m[0]=d[0];
        m[1]=d[4];
        m[2]=d[8];
        m[3]=d[1];
        m[4]=d[5];
        m[5]=d[9];
        m[6]=d[2];
        m[7]=d[6];
        m[8]=d[10];
        // Cloned so the returned array is not the scratch that the next call overwrites.
        return m.clone();
    }

    /**
     * Runs once per frame: reloads textures if a preference asked for it, advances time and flash
     * state, places the camera from the drag rotation, then draws skyMesh, floorMesh, tornadoMesh,
     * groundMesh, the particle batch and lightningMesh in that order, each gated by its flag.
     */
    @Override
    public final void render() {
        // Before create finishes, during resume and after dispose, nothing is drawn or even
        // cleared.
        if (!this.ready) return;
        // Texture reloads run here, inside the frame, rather than in the preference listener; only
        // indices a branch set since the last reload are >= 0, the rest are -1 and skipped.
        if (this.prefsChanged) {
            this.rebindTextures(this.tornadoShapeTexture, this.backTexture, this.floorTexture, this.dustTexture, this.cloudTexture, this.sunHighIndex,
                    this.sunLowIndex, this.ringTexture);
            this.tornadoShapeTexture = -1;
            this.backTexture = -1;
            this.floorTexture = -1;
            this.dustTexture = -1;
            this.cloudTexture = -1;
            this.sunHighIndex = -1;
            this.sunLowIndex = -1;
            this.ringTexture = -1;
            this.prefsChanged = false;
        }
        final GlApi gl = AppContext.graphics.gl();
        gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        gl.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        gl.glEnable(GLES20.GL_DEPTH_TEST);
        gl.glClearDepthf(1.0f);
        gl.glDepthFunc(GLES20.GL_LEQUAL);
        this.activeCamera.update(false);
        // Example: a 0.5 s stall counts as 0.1 s, so timers and spin cannot jump, and a zero delta
        // becomes 0.0001.
        this.frameDelta = Math.min(Math.max(AppContext.graphics.deltaTime(), 0.0001f), 0.1f);
        // At speedScale 1, timeU grows 0.5 per second and elapsedTime 0.05 per second, so
        // elapsedTime wraps to 0 about every 20 seconds; at speedScale 0.6 about every 33.
        this.timeU += this.frameDelta * 0.5f * this.speedScale;
        this.elapsedTime += this.frameDelta * 0.05f * this.speedScale;
        if (this.elapsedTime > 1.0f) this.elapsedTime = 0.0f;
        this.phase += this.frameDelta * 0.3f;
        if (this.phase > MathUtils.PI2) this.phase = this.phase - MathUtils.PI2;
        this.orbitAngle += this.frameDelta * 0.5f;
        // Flash cycle, counted in frames rather than seconds: while fluctuation is nonzero it
        // decays by 0.8415 per frame and, below 0.01, ends the flash and sets power to a random
        // 2..5. power then decays by 0.99 per frame; from 5 it takes about 160 frames to fall
        // below 1.001, after which power rests at 1 and a new flash starts.
        if (this.thundersEnabled || this.tornadoEnabled) {
            this.frameFactor = 0.99f;
            if (this.fluctuation != 0.0f) {
                this.fluctuation *= 0.84150004f;
                if (this.fluctuation < 0.01f) {
                    this.fluctuation = 0.0f;
                    this.power = RandomUtil.random.nextInt(4) + 2;
                }
            }
            if (this.power != 1.0f) {
                this.power = frameFactor * this.power;
                if (power < 1.001f) {
                    this.power = 1.0f;
                    // upper is 3..10, so fluctuation becomes a whole number from 1 to upper;
                    // fading from 10 to below 0.01 takes about 40 frames, from 1 about 27.
                    int upper = RandomUtil.random.nextInt(8) + 3;
                    this.fluctuation = RandomUtil.random.nextInt(upper - 1 + 1) + 1;
                    this.lightningOffset = (float) Math.random() * 32.0f;
                }
            }
        }
        if (!this.animateLeftRight) {
            this.spinVelocity = 0.0f;
        }
        // Each frame rotation moves by spinVelocity times frameDelta and the speed shrinks by (1 -
        // frameDelta) * 0.95; at 60 fps that is about 0.934 per frame, and speeds below 0.01 stop.
        if (spinVelocity != 0) {
            rotation += spinVelocity * frameDelta;
            spinVelocity *= (1 - frameDelta) * .95f;
            if (Math.abs(spinVelocity) < 0.01f) {
                spinVelocity = 0;
            }
            if (rotation >= 360.0f || rotation <= -360.0f) {
                this.rotation = 0.0f;
            }
        }
        // Clamping runs every frame, even at rest, so rotation always ends in [-60, 310].
        if (this.rotation < -60.0f) {
            this.rotation = -60;
        }
        if (this.rotation > 310.0f) {
            this.rotation = 310;
        }

        // Wobble terms scaled by sunDistance: orbitX follows the sine of half the angle and orbitZ
        // the cosine of the full angle, so the two swing with different periods.
        final float orbitX = (float) (this.sunDistance * Math.sin(this.orbitAngle * 0.5F));
        final float orbitZ = (float) (this.sunDistance * Math.cos(this.orbitAngle));
        // Eye position: cameraOffset turned about Y by rotation, then tilted about X by -20 + 50 *
        // cameraDirZ degrees.
        tmpVector.set(this.cameraOffset);
        tmpMatrix.setToRotation(Vector3.Y, this.rotation);
        tmpVector.mul(tmpMatrix);
        float abs = Math.abs(this.rotation);
        float cameraDirZ = 0.0f;
        // cameraDirZ rises linearly from 0 at |rotation| 70 to 1 at 185, falls back to 0 at 300
        // and is 0 elsewhere; e.g. rotation 127.5 gives 0.5 and a tilt of 5 degrees, 185 gives 30
        // degrees, 0 gives -20.
        if (abs >= 70.0f && abs < 185.0f) {
            cameraDirZ = (abs - 70.0f) / 115.0f;
        } else if (abs >= 185.0f && abs <= 300.0F) {
            cameraDirZ = 2.0f - (abs - 70.0f) / 115.0f;
        }
        tmpMatrix.setToRotation(Vector3.X, -20.0f + cameraDirZ * 50.0f);
        tmpVector.mul(tmpMatrix);
        this.activeCamera.position.set(tmpVector);
        // With cameraEnabled the camera also turns by orbitZ about Y and tips direction and up by
        // orbitX / 100 about X; these are applied to the current vectors each frame rather than
        // set absolutely.
        if (this.cameraEnabled) {
            this.activeCamera.rotate(Vector3.Y, orbitZ);
            this.activeCamera.direction.rotate(Vector3.X, orbitX * 0.01f);
            this.activeCamera.up.rotate(Vector3.X, orbitX * 0.01f);
        }
        // lookAt runs last so the camera aims at lookAtPoint from the new position whatever the
        // wobble did to direction.
        this.activeCamera.lookAt(lookAtPoint.x, lookAtPoint.y, lookAtPoint.z);


        // Any exception inside the passes ends the frame silently, skipping the remaining passes
        // and the final depth-mask reset.
        try {
            this.normalMatrix.values = computeNormalMatrix(this.activeCamera.view);
            // With the sun on, the light sits at lightOffsetBase (30, 10, 10) plus the sun
            // emitter's next offset plus the camera direction.
            if (this.sunEnabled) {
                this.lightOffset.set(this.lightOffsetBase);
                final Vector3 off = this.sunEmitter.nextOffset();
                this.lightOffset.set(this.lightOffset.x + off.x, this.lightOffset.y + off.y, this.lightOffset.z + off.z);
                this.lightOffset.add(this.activeCamera.direction);
            }
            // groundEnabled draws skyMesh opaque with depth writes on, using cloudMesh (from
            // floorTexture) on unit 0 and cloudShadowMesh (from cloudTexture) on unit 1.
            if (this.groundEnabled) {
                this.ringShader.begin();
                this.ringShader.setProjectionMatrix(this.activeCamera.combined);
                this.ringShader.setUniform3f("u_lightPosition", this.lightOffset.x, this.lightOffset.y, this.lightOffset.z);
                this.ringShader.setUniform1f("u_time", this.elapsedTime);
                this.ringShader.setUniform1f("u_timeU", this.timeU);
                this.ringShader.setSampler(0, "u_texture0");
                this.ringShader.setSampler(1, "u_texture1");
                this.ringShader.setNormalMatrix(this.normalMatrix);
                this.ringShader.setUniform3f("u_camPos", this.activeCamera.position.x, this.activeCamera.position.y, this.activeCamera.position.z);
                gl.glEnable(GLES20.GL_DEPTH_TEST);
                gl.glEnable(GLES20.GL_CULL_FACE);
                gl.glFrontFace(GLES20.GL_CCW);
                gl.glDisable(GLES20.GL_BLEND);
                gl.glDepthMask(true);
                this.cloudMesh.bind(0);
                this.cloudShadowMesh.bind(1);
                this.skyMesh.render(this.ringShader);
                ShaderProgram.unbind();
            }
            // cloudsEnabled draws floorMesh with the depth test on but depth writes off, using
            // sunMesh (from backTexture) and cloudShadowMesh; u_power carries the flash brightness
            // only when thunders are on, 1 otherwise.
            if (this.cloudsEnabled) {
                this.tornadoShader.begin();
                this.tornadoShader.setProjectionMatrix(this.activeCamera.combined);
                this.tornadoShader.setUniform1f("u_time", this.elapsedTime);
                this.tornadoShader.setSampler(0, "u_texture0");
                this.tornadoShader.setSampler(1, "u_texture1");
                this.tornadoShader.setUniform1f("u_power", this.thundersEnabled ? power : 1.0f);
                gl.glEnable(GLES20.GL_DEPTH_TEST);
                gl.glEnable(GLES20.GL_CULL_FACE);
                gl.glFrontFace(GLES20.GL_CCW);
                gl.glDisable(GLES20.GL_BLEND);
                gl.glDepthMask(false);
                this.sunMesh.bind(0);
                this.cloudShadowMesh.bind(1);
                this.floorMesh.render(this.tornadoShader);
                ShaderProgram.unbind();
            }
            // The main pass always runs, with the depth test off and alpha blending, so
            // tornadoMesh covers what came before in draw order; ringMesh (from
            // tornadoShapeTexture) is its texture on unit 0.
            this.mainShader.begin();
            this.mainShader.setProjectionMatrix(this.activeCamera.combined);
            this.mainShader.setUniform3f("u_lightPosition", this.lightOffset.x, this.lightOffset.y, this.lightOffset.z);
            this.mainShader.setUniform1f("u_timeU", this.timeU);
            this.mainShader.setUniform1f("u_time", this.elapsedTime);
            this.mainShader.setSampler(0, "u_texture0");
            this.mainShader.setSampler(1, "u_texture1");
            this.mainShader.setNormalMatrix(this.normalMatrix);
            this.mainShader.setUniform3f("u_camPos", this.activeCamera.position.x, this.activeCamera.position.y, this.activeCamera.position.z);
            // Unit 1 is named for both u_texture1 and u_light; this pass binds nothing to unit 1
            // itself.
            this.mainShader.setSampler(1, "u_light");
            gl.glDisable(GLES20.GL_DEPTH_TEST);
            gl.glEnable(GLES20.GL_CULL_FACE);
            gl.glFrontFace(GLES20.GL_CCW);
            gl.glEnable(GLES20.GL_BLEND);
            gl.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            gl.glDepthMask(false);
            this.ringMesh.bind(0);
            this.tornadoMesh.render(this.mainShader);
            // Without the sun, groundMesh with dustMesh is drawn here; with the sun it is drawn
            // after the particles instead, so the dust lies over them.
            if (!this.sunEnabled) {
                this.mainShader.setSampler(0, "u_light");
                this.dustMesh.bind(0);
                this.groundMesh.render(this.mainShader);
            }
            ShaderProgram.unbind();
            // The sun pass makes the light source and all emitters follow the camera, places
            // emitters A to E around the light target, draws them in one batch, then draws
            // groundMesh again with the main shader.
            if (this.sunEnabled) {
                this.particleShader.begin();
                // Copied every sun frame, so the light source follows whichever camera is active.
                this.lightSource.position.set(this.activeCamera.position);
                gl.glDisable(GLES20.GL_DEPTH_TEST);
                gl.glDepthMask(false);
                this.particleShader.setProjectionMatrix(this.activeCamera.combined);
                this.particleShader.setUniform1f("u_time", this.phase);
                this.sunEmitter.follow(this.activeCamera.position, this.activeCamera.position);
                this.emitterA.follow(this.activeCamera.position, this.activeCamera.position);
                this.emitterB.follow(this.activeCamera.position, this.activeCamera.position);
                this.emitterC.follow(this.activeCamera.position, this.activeCamera.position);
                this.emitterD.follow(this.activeCamera.position, this.activeCamera.position);
                this.emitterE.follow(this.activeCamera.position, this.activeCamera.position);
                // Each emitter starts from lightSource.target, adds its own factor (-8,
                // -5, 5, 7 or 20) to each axis and is raised 5 on y. emitterOffset is reloaded before each one,
                // so the factors do not stack.
                this.emitterOffset.set(this.lightSource.target);
                this.emitterOffset.add(-8.0f);
                // Example: if the light target is still (25, 20, -65), emitterA lands at (17, 17,
                // -73) and emitterE at (45, 45, -45).
                this.emitterA.setPosition(this.emitterOffset.x, this.emitterOffset.y + 5.0f, this.emitterOffset.z);
                this.emitterOffset.set(this.lightSource.target);
                this.emitterOffset.add(-5.0f);
                this.emitterB.setPosition(this.emitterOffset.x, this.emitterOffset.y + 5.0f, this.emitterOffset.z);
                this.emitterOffset.set(this.lightSource.target);
                this.emitterOffset.add(5.0f);
                this.emitterC.setPosition(this.emitterOffset.x, this.emitterOffset.y + 5.0f, this.emitterOffset.z);
                this.emitterOffset.set(this.lightSource.target);
                this.emitterOffset.add(7.0f);
                this.emitterD.setPosition(this.emitterOffset.x, this.emitterOffset.y + 5.0f, this.emitterOffset.z);
                this.emitterOffset.set(this.lightSource.target);
                this.emitterOffset.add(20.0f);
                this.emitterE.setPosition(this.emitterOffset.x, this.emitterOffset.y + 5.0f, this.emitterOffset.z);
                this.particleBatch.add(this.sunEmitter);
                this.particleBatch.add(this.emitterA);
                this.particleBatch.add(this.emitterB);
                this.particleBatch.add(this.emitterC);
                this.particleBatch.add(this.emitterD);
                this.particleBatch.add(this.emitterE);
                this.particleBatch.draw();
                gl.glEnable(GLES20.GL_BLEND);
                gl.glEnable(GLES20.GL_DEPTH_TEST);
                gl.glDisable(GLES20.GL_CULL_FACE);
                gl.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
                gl.glDepthMask(false);
                ShaderProgram.unbind();
                // groundMesh is drawn after the particles with alpha blending and no depth test,
                // on top of them.
                this.mainShader.begin();
                this.mainShader.setSampler(0, "u_light");
                gl.glEnable(GLES20.GL_BLEND);
                gl.glDisable(GLES20.GL_DEPTH_TEST);
                gl.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                gl.glDepthMask(false);
                this.dustMesh.bind(0);
                this.groundMesh.render(this.mainShader);
                ShaderProgram.unbind();
            }
            // Lightning draws last and additively (ONE, ONE) through a copy of the combined
            // matrix; u_power is fluctuation, 0 between flashes, and u_Y the random offset chosen
            // when the flash began.
            if (this.tornadoEnabled) {
                this.lightningShader.begin();
                Matrix4 mat4 = this.activeCamera.combined;
                System.arraycopy(mat4.val, 0, this.viewMatrix.val, 0, this.viewMatrix.val.length);
                this.lightningShader.setProjectionMatrix(this.viewMatrix);
                this.lightningShader.setUniform1f("u_time", this.elapsedTime);
                this.lightningShader.setUniform1f("u_power", this.fluctuation);
                this.lightningShader.setUniform1f("u_Y", this.lightningOffset);
                gl.glEnable(GLES20.GL_BLEND);
                gl.glEnable(GLES20.GL_DEPTH_TEST);
                gl.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
                gl.glDepthMask(false);
                this.boltTexture.bind(0);
                this.lightningMesh.render(this.lightningShader);
                ShaderProgram.unbind();
            }
            // glClear honors the depth write mask, so writes must be on again here or the next
            // frame's depth clear would leave the old depth values.
            gl.glDepthMask(true);
        } catch (Exception x) {
        }
    }

    /**
     * A null key reads every setting, which in the shown code only create does; otherwise only the
     * branch for the changed key runs, matched without regard to case. Branches that change a
     * texture set prefsChanged so the next render reloads it; back_pref and cameraSpeed_pref use
     * sunEmitter, activeCamera and both cameras, so they need create to have run.
     */
    @Override
    public final void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
        if (key == null) {
            this.animateLeftRight = prefs.getBoolean("animLR_pref", true);
            prefs.getBoolean("timerBox_pref", false);
            this.cameraEnabled = prefs.getBoolean("cameraBox_pref", true);
            this.groundEnabled = prefs.getBoolean("groundBox_pref", true);
            this.thundersEnabled = prefs.getBoolean("thundersBox_pref", true);
            this.cloudsEnabled = prefs.getBoolean("cloudsBox_pref", true);
            this.sunEnabled = prefs.getBoolean("sunBox_pref", true);
            this.tornadoEnabled = prefs.getBoolean("thundersTornadoBox_pref", true);
            this.tornadoRandom = prefs.getBoolean("tornado_rand_box_pref", false);
            this.dustRandom = prefs.getBoolean("dust_rand_box_pref", false);
            this.speedRandom = prefs.getBoolean("speed_rand_box_pref", false);
            this.cloudsRandom = prefs.getBoolean("clouds_rand_box_pref", false);
            this.groundRandom = prefs.getBoolean("ground_rand_box_pref", false);
            this.sunRandom = prefs.getBoolean("sun_rand_box_pref", false);
            // random_count_pref is a decimal string of seconds; parseInt throws on anything else,
            // and values above 2147483 overflow the int product.
            String value = prefs.getString("random_count_pref", "1800");
            this.randomIntervalMs = Integer.parseInt(value) * 1000;
            // Any reload of these settings restarts the randomisation countdown.
            this.lastRandomTime = System.currentTimeMillis();
            setAnimSpeed(Integer.parseInt(prefs.getString("animLRSpeed_pref", "3")));
            setTornadoSpeed(Integer.parseInt(prefs.getString("tornadoSpeed_pref", "2")));
            setCameraSpeed(Integer.parseInt(prefs.getString("cameraSpeed_pref", "2")));
            setTornadoPreset(Integer.parseInt(prefs.getString("tornado_pref", "0")));
            setBackPreset(Integer.parseInt(prefs.getString("back_pref", "0")));
            setFloorPreset(Integer.parseInt(prefs.getString("floor_pref", "0")));
            setDustPreset(Integer.parseInt(prefs.getString("tornadoDust_pref", "0")));
            setSunPreset(Integer.parseInt(prefs.getString("sun_pref", "0")));
            // These indices are fixed rather than chosen by preference, so every null-key read
            // queues the cloud and ring textures and all five meshes again.
            this.cloudTexture = 10;
            this.ringTexture = 67;
            this.tornadoMeshIndex = 7;
            this.floorMeshIndex = 2;
            this.skyMeshIndex = 6;
            this.groundMeshIndex = 3;
            this.lightningMeshIndex = 68;
            // A missing battery_pref falls back to "30" (40 fps) when fastDevice is true and "1"
            // (60 fps) otherwise; new Long throws on a non-numeric value.
            value = prefs.getString("battery_pref", "");
            value = (value == "") ? fastDevice ? "30" : "1" : value;
            applyBatteryFps(new Long(value));
        } else if (key.equalsIgnoreCase("battery_pref")) {
            String value = prefs.getString(key, "");
            value = (value == "") ? fastDevice ? "30" : "1" : value;
            applyBatteryFps(new Long(value));
        } else if (key.equalsIgnoreCase("animUD_pref")) {
            prefs.getBoolean(key, true);
        } else if (key.equalsIgnoreCase("animLR_pref")) {
            this.animateLeftRight = prefs.getBoolean(key, true);
        } else if (key.equalsIgnoreCase("timerBox_pref")) {
            prefs.getBoolean("timerBox_pref", false);
        } else if (key.equalsIgnoreCase("cameraBox_pref")) {
            this.cameraEnabled = prefs.getBoolean("cameraBox_pref", true);
        } else if (key.equalsIgnoreCase("groundBox_pref")) {
            this.groundEnabled = prefs.getBoolean("groundBox_pref", true);
        } else if (key.equalsIgnoreCase("thundersBox_pref")) {
            this.thundersEnabled = prefs.getBoolean("thundersBox_pref", true);
        } else if (key.equalsIgnoreCase("cloudsBox_pref")) {
            this.cloudsEnabled = prefs.getBoolean("cloudsBox_pref", true);
        } else if (key.equalsIgnoreCase("sunBox_pref")) {
            // Resetting lightOffset means that after the sun is switched off the light stays at
            // the base point rather than at the last sun-driven position.
            this.sunEnabled = prefs.getBoolean("sunBox_pref", true);
            this.lightOffset.set(this.lightOffsetBase);
        } else if (key.equalsIgnoreCase("thundersTornadoBox_pref")) {
            this.tornadoEnabled = prefs.getBoolean("thundersTornadoBox_pref", true);
        } else if (key.equalsIgnoreCase("animLRSpeed_pref")) {
            setAnimSpeed(Integer.parseInt(prefs.getString("animLRSpeed_pref", "3")));
        } else if (key.equalsIgnoreCase("random_count_pref")) {
            String value = prefs.getString("random_count_pref", "1800");
            this.randomIntervalMs = Integer.parseInt(value) * 1000;
            this.lastRandomTime = System.currentTimeMillis();
        } else if (key.equalsIgnoreCase("tornado_rand_box_pref")) {
            this.tornadoRandom = prefs.getBoolean("tornado_rand_box_pref", false);
            this.lastRandomTime = System.currentTimeMillis();
        } else if (key.equalsIgnoreCase("dust_rand_box_pref")) {
            this.dustRandom = prefs.getBoolean("dust_rand_box_pref", false);
            this.lastRandomTime = System.currentTimeMillis();
        } else if (key.equalsIgnoreCase("speed_rand_box_pref")) {
            this.speedRandom = prefs.getBoolean("speed_rand_box_pref", false);
            this.lastRandomTime = System.currentTimeMillis();
        } else if (key.equalsIgnoreCase("clouds_rand_box_pref")) {
            this.cloudsRandom = prefs.getBoolean("clouds_rand_box_pref", false);
            this.lastRandomTime = System.currentTimeMillis();
        } else if (key.equalsIgnoreCase("ground_rand_box_pref")) {
            this.groundRandom = prefs.getBoolean("ground_rand_box_pref", false);
            this.lastRandomTime = System.currentTimeMillis();
        } else if (key.equalsIgnoreCase("sun_rand_box_pref")) {
            this.sunRandom = prefs.getBoolean("sun_rand_box_pref", false);
            this.lastRandomTime = System.currentTimeMillis();
        } else if (key.equalsIgnoreCase("tornado_pref")) {
            this.setTornadoPreset(Integer.parseInt(prefs.getString("tornado_pref", "0")));
            this.prefsChanged = true;
        } else if (key.equalsIgnoreCase("back_pref")) {
            this.setBackPreset(Integer.parseInt(prefs.getString("back_pref", "0")));
            this.sunEmitter.setY(this.cameraDistance);
            this.lightSource = null;
            this.lightSource = new LightSource(this.activeCamera.position, new Vector3(25.0F, this.cameraDistance, -65.0F));
            this.prefsChanged = true;
        } else if (key.equalsIgnoreCase("floor_pref")) {
            this.setFloorPreset(Integer.parseInt(prefs.getString("floor_pref", "0")));
            this.prefsChanged = true;
        } else if (key.equalsIgnoreCase("tornadoDust_pref")) {
            this.setDustPreset(Integer.parseInt(prefs.getString("tornadoDust_pref", "0")));
            this.prefsChanged = true;
        } else if (key.equalsIgnoreCase("tornadoSpeed_pref")) {
            this.setTornadoSpeed(Integer.parseInt(prefs.getString("tornadoSpeed_pref", "2")));
        } else if (key.equalsIgnoreCase("cameraSpeed_pref")) {
            this.setCameraSpeed(Integer.parseInt(prefs.getString("cameraSpeed_pref", "2")));
            this.leftCamera.up.set(0, 1.0f, 0);
            this.rightCamera.up.set(0, 1.0f, 0);
        } else if (key.equalsIgnoreCase("tornadoPredef_pref")) {
            int pre = Integer.parseInt(prefs.getString("tornadoPredef_pref", "0"));
            SharedPreferences.Editor editor = this.prefs.edit();
            editor.putBoolean("cameraBox_pref", true);
            editor.putBoolean("groundBox_pref", true);
            editor.putBoolean("thundersBox_pref", true);
            editor.putBoolean("cloudsBox_pref", true);
            editor.putBoolean("thundersTornadoBox_pref", true);
            editor.putString("cameraSpeed_pref", "2");
            switch (pre) {
                case 0:
                    editor.putString("tornado_pref", "0");
                    editor.putString("tornadoDust_pref", "0");
                    editor.putString("tornadoSpeed_pref", "2");
                    editor.putString("back_pref", "0");
                    editor.putString("floor_pref", "0");
                    break;

                case 1:
                    editor.putString("tornado_pref", "0");
                    editor.putString("tornadoDust_pref", "0");
                    editor.putString("tornadoSpeed_pref", "0");
                    editor.putString("back_pref", "0");
                    editor.putString("floor_pref", "0");
                    break;

                case 2:
                    editor.putString("tornado_pref", "4");
                    editor.putString("tornadoDust_pref", "3");
                    editor.putString("tornadoSpeed_pref", "2");
                    editor.putString("back_pref", "1");
                    editor.putString("floor_pref", "1");
                    break;

                case 3:
                    editor.putString("tornado_pref", "4");
                    editor.putString("tornadoDust_pref", "3");
                    editor.putString("tornadoSpeed_pref", "0");
                    editor.putString("back_pref", "1");
                    editor.putString("floor_pref", "1");
                    break;

                case 4:
                    editor.putString("tornado_pref", "2");
                    editor.putString("tornadoDust_pref", "2");
                    editor.putString("tornadoSpeed_pref", "2");
                    editor.putString("back_pref", "2");
                    editor.putString("floor_pref", "8");
                    break;

                case 5:
                    editor.putString("tornado_pref", "2");
                    editor.putString("tornadoDust_pref", "2");
                    editor.putString("tornadoSpeed_pref", "0");
                    editor.putString("back_pref", "2");
                    editor.putString("floor_pref", "8");
                    break;

                case 6:
                    editor.putString("tornado_pref", "5");
                    editor.putString("tornadoDust_pref", "9");
                    editor.putString("tornadoSpeed_pref", "2");
                    editor.putString("back_pref", "3");
                    editor.putString("floor_pref", "2");
                    break;

                case 7:
                    editor.putString("tornado_pref", "5");
                    editor.putString("tornadoDust_pref", "9");
                    editor.putString("tornadoSpeed_pref", "0");
                    editor.putString("back_pref", "3");
                    editor.putString("floor_pref", "2");
                    break;

                case 8:
                    editor.putString("tornado_pref", "9");
                    editor.putString("tornadoDust_pref", "0");
                    editor.putString("tornadoSpeed_pref", "2");
                    editor.putString("back_pref", "4");
                    editor.putString("floor_pref", "7");
                    break;

                case 9:
                    editor.putString("tornado_pref", "9");
                    editor.putString("tornadoDust_pref", "0");
                    editor.putString("tornadoSpeed_pref", "0");
                    editor.putString("back_pref", "4");
                    editor.putString("floor_pref", "7");
                    break;

                case 10:
                    editor.putString("tornado_pref", "7");
                    editor.putString("tornadoDust_pref", "9");
                    editor.putString("tornadoSpeed_pref", "2");
                    editor.putString("back_pref", "5");
                    editor.putString("floor_pref", "4");
                    break;

                case 11:
                    editor.putString("tornado_pref", "7");
                    editor.putString("tornadoDust_pref", "9");
                    editor.putString("tornadoSpeed_pref", "0");
                    editor.putString("back_pref", "5");
                    editor.putString("floor_pref", "4");
                    break;
            }
            editor.commit();
            this.prefsChanged = true;
        } else if (key.equalsIgnoreCase("sun_pref")) {
            this.setSunPreset(Integer.parseInt(prefs.getString("sun_pref", "0")));
            this.prefsChanged = true;
        }
    }

    /**
     * Maps a sun option to two texture indices, sunHighIndex for sunEmitter's dustFx and
     * sunLowIndex for the five emitters' rainTexture; options outside 0..4 leave both unchanged.
     */
    private void setSunPreset(final int pre) {
        switch (pre) {
            case 0: {
                this.sunHighIndex = 58;
                this.sunLowIndex = 59;
                break;
            }
            case 1: {
                this.sunHighIndex = 54;
                this.sunLowIndex = 62;
                break;
            }
            case 2: {
                this.sunHighIndex = 55;
                this.sunLowIndex = 61;
                break;
            }
            case 3: {
                this.sunHighIndex = 56;
                this.sunLowIndex = 62;
                break;
            }
            case 4: {
                this.sunHighIndex = 57;
                this.sunLowIndex = 60;
                break;
            }
        }
    }

    /**
     * Sets the back texture and the height used for the sun and light target: 20 for most options,
     * 30 for option 2 and 15 for option 3; unlisted options change neither.
     */
    private void setBackPreset(final int pre) {
        switch (pre) {
            case 0:
                this.backTexture = 38;
                this.cameraDistance = 20.0f;
                break;
            case 1:
                this.backTexture = 37;
                this.cameraDistance = 20.0f;
                break;
            case 2:
                this.backTexture = 39;
                this.cameraDistance = 30.0f;
                break;
            case 3:
                this.backTexture = 40;
                this.cameraDistance = 15.0f;
                break;
            case 4:
                this.backTexture = 41;
                this.cameraDistance = 20.0f;
                break;
            case 5:
                this.backTexture = 42;
                this.cameraDistance = 20.0f;
                break;
        }
    }

    /**
     * Option n from 0 to 10 maps to texture index 43 + n, e.g. 4 gives 47; other values leave the
     * pending index unchanged.
     */
    private void setTornadoPreset(final int pre) {
        switch (pre) {
            case 0:
                this.tornadoShapeTexture = 43;
                break;
            case 1:
                this.tornadoShapeTexture = 44;
                break;
            case 2:
                this.tornadoShapeTexture = 45;
                break;
            case 3:
                this.tornadoShapeTexture = 46;
                break;
            case 4:
                this.tornadoShapeTexture = 47;
                break;
            case 5:
                this.tornadoShapeTexture = 48;
                break;
            case 6:
                this.tornadoShapeTexture = 49;
                break;
            case 7:
                this.tornadoShapeTexture = 50;
                break;
            case 8:
                this.tornadoShapeTexture = 51;
                break;
            case 9:
                this.tornadoShapeTexture = 52;
                break;
            case 10:
                this.tornadoShapeTexture = 53;
                break;
        }
    }

    /**
     * Option n from 0 to 13 maps to texture index 14 + n, e.g. 9 gives 23; other values leave it
     * unchanged.
     */
    private void setDustPreset(final int pre) {
        switch (pre) {
            case 0:
                this.dustTexture = 14;
                break;
            case 1:
                this.dustTexture = 15;
                break;
            case 2:
                this.dustTexture = 16;
                break;
            case 3:
                this.dustTexture = 17;
                break;
            case 4:
                this.dustTexture = 18;
                break;
            case 5:
                this.dustTexture = 19;
                break;
            case 6:
                this.dustTexture = 20;
                break;
            case 7:
                this.dustTexture = 21;
                break;
            case 8:
                this.dustTexture = 22;
                break;
            case 9:
                this.dustTexture = 23;
                break;
            case 10:
                this.dustTexture = 24;
                break;
            case 11:
                this.dustTexture = 25;
                break;
            case 12:
                this.dustTexture = 26;
                break;
            case 13:
                this.dustTexture = 27;
                break;
        }
    }

    /**
     * speedScale = 0.6 + 0.2 * speed for 0..4; at 4 it is 1.4 and elapsedTime wraps about every 14
     * seconds.
     */
    private void setTornadoSpeed(final int speed) {
        switch (speed) {
            case 0:
                this.speedScale = 0.6f;
                break;
            case 1:
                this.speedScale = 0.8f;
                break;
            case 2:
                this.speedScale = 1.0f;
                break;
            case 3:
                this.speedScale = 1.2f;
                break;
            case 4:
                this.speedScale = 1.4f;
                break;
        }
    }

    /**
     * Options 0..4 give wobble amplitudes 0.3, 0.7, 1.0, 1.2 and 1.4, so the steps are uneven;
     * other values keep the old amplitude.
     */
    private void setCameraSpeed(final int speed) {
        switch (speed) {
            case 0:
                this.sunDistance = 0.3f;
                break;
            case 1:
                this.sunDistance = 0.7f;
                break;
            case 2:
                this.sunDistance = 1.0f;
                break;
            case 3:
                this.sunDistance = 1.2f;
                break;
            case 4:
                this.sunDistance = 1.4f;
                break;
        }
    }

    /**
     * animSpeed = 0.2 * (val + 1) for 0..4; e.g. the default 3 gives 0.8.
     */
    private void setAnimSpeed(final int val) {
        switch (val) {
            case 0:
                this.animSpeed = 0.2f;
                break;
            case 1:
                this.animSpeed = 0.4f;
                break;
            case 2:
                this.animSpeed = 0.6f;
                break;
            case 3:
                this.animSpeed = 0.8f;
                break;
            case 4:
                this.animSpeed = 1.0f;
                break;
        }
    }

    /**
     * Options 0 and 1 map to 29 and 28, and options 2 to 8 map to 28 + n, e.g. 8 gives 36; other
     * values leave the index unchanged.
     */
    private void setFloorPreset(final int pre) {
        switch (pre) {
            case 0:
                this.floorTexture = 29;
                break;
            case 1:
                this.floorTexture = 28;
                break;
            case 2:
                this.floorTexture = 30;
                break;
            case 3:
                this.floorTexture = 31;
                break;
            case 4:
                this.floorTexture = 32;
                break;
            case 5:
                this.floorTexture = 33;
                break;
            case 6:
                this.floorTexture = 34;
                break;
            case 7:
                this.floorTexture = 35;
                break;
            case 8:
                this.floorTexture = 36;
                break;
        }
    }

    /**
     * Updates both cameras' viewports and picks activeCamera from the screen shape as read from
     * AppContext, not from the arguments; calls before create finishes are ignored. rotation and
     * spinVelocity are left as they are.
     */
    @Override
    public final void resize(final int width, final int height) {
        if (this.ready) {
            this.leftCamera.viewportHeight = height;
            this.leftCamera.viewportWidth = width;
            this.rightCamera.viewportHeight = height;
            this.rightCamera.viewportWidth = width;
            this.activeCamera = AppContext.graphics.width() < AppContext.graphics.height() ? this.leftCamera : this.rightCamera;
            // Restarts the camera orbit from cameraStart.
            cameraOffset.set(cameraStart);
        }
    }

    /**
     * 1 and any unlisted value give 60 fps, 25 gives 50, 30 gives 40, and 40 gives 30. The result
     * is kept in fpsLimit so resume can apply it again.
     */
    private void applyBatteryFps(final long battery) {
        this.fpsLimit = 60f;
        if (battery == 1L) {
            this.fpsLimit = 60f;
        } else if (battery == 40L) {
            this.fpsLimit = 30f;
        } else if (battery == 25L) {
            this.fpsLimit = 50f;
        } else if (battery == 30L) {
            this.fpsLimit = 40f;
        }
        // The limit is pushed to the renderer at once as well as stored.
        WallpaperRenderer.setFps(this.fpsLimit);
    }

    /**
     * ready drops to false for the duration, so render skips frames while presets are re-rolled. A
     * roll happens only if some random flag is set and randomIntervalMs has passed since
     * lastRandomTime; with the default 1800 s, a resume ten minutes after the last roll changes
     * nothing.
     */
    @Override
    public final void resume() {
        this.ready = false;
        WallpaperRenderer.setFps(this.fpsLimit);
        if ((this.tornadoRandom || this.dustRandom || this.speedRandom
                || this.cloudsRandom || this.groundRandom || this.sunRandom)
                && System.currentTimeMillis() >= this.lastRandomTime
                + this.randomIntervalMs) {
            int r;
            final SharedPreferences.Editor editor = this.prefs.edit();
            // lastRandomTime moves to now, so the next roll needs another full interval.
            this.lastRandomTime = System.currentTimeMillis();
            // Each do-while retries until the pick differs from the previous one, so a preset
            // never gets the same random value twice in a row.
            if (this.tornadoRandom) {
                do {
                    r = RandomUtil.randomInt(10);
                } while (this.lastTornadoIndex == r);
                this.lastTornadoIndex = r;
                editor.putString("tornado_pref", String.valueOf(r));
            }
            if (this.dustRandom) {
                do {
                    r = RandomUtil.randomInt(13);
                } while (this.lastDustIndex == r);
                this.lastDustIndex = r;
                editor.putString("tornadoDust_pref", String.valueOf(r));
            }
            if (this.speedRandom) {
                do {
                    r = RandomUtil.randomInt(4);
                } while (this.lastSpeedIndex == r);
                this.lastSpeedIndex = r;
                editor.putString("tornadoSpeed_pref", String.valueOf(r));
            }
            if (this.cloudsRandom) {
                do {
                    r = RandomUtil.randomInt(5);
                } while (this.lastBackIndex == r);
                this.lastBackIndex = r;
                editor.putString("back_pref", String.valueOf(r));
            }
            if (this.groundRandom) {
                do {
                    r = RandomUtil.randomInt(8);
                } while (this.lastFloorIndex == r);
                this.lastFloorIndex = r;
                editor.putString("floor_pref", String.valueOf(r));
            }
            if (this.sunRandom) {
                do {
                    r = RandomUtil.randomInt(4);
                } while (this.lastSunIndex == r);
                this.lastSunIndex = r;
                editor.putString("sun_pref", String.valueOf(r));
            }
            // The commit notifies the preference listener of the changed keys, whose branches set
            // the new presets and prefsChanged; render reloads the textures once ready is true
            // again.
            editor.commit();
        }
        this.ready = true;
    }

    /**
     * Only pointer 0 turns the camera. Each move adds a step to spinVelocity measured from the
     * last recorded x; e.g. a 50-pixel move in portrait gives dragDelta 10 and, with animSpeed
     * 0.8, changes spinVelocity by 8.
     */
    @Override
    public final void onDrag(final int x, final int y, final int i) {
        if (i != 0) return;
        if (this.ready) {
            if (this.fastDevice) {
                this.dragDelta = (AppContext.graphics.width() < AppContext.graphics.height() ? (x - this.touchX) / 5.0f
                        : (x - this.touchX) / 10.0f);
            } else {
                this.dragDelta = (AppContext.graphics.width() < AppContext.graphics.height() ? (x - this.touchX) / 5.0f
                        : (x - this.touchX) / 10.0f);
            }
            // prefIndex starts at 67 and nothing in this class assigns it again, so the
            // subtracting branch runs: dragging right lowers spinVelocity and turns rotation
            // toward negative angles.
            if (this.prefIndex > 0) {
                this.spinVelocity -= this.dragDelta * this.animSpeed;
            } else {
                this.spinVelocity += this.dragDelta * this.animSpeed;
            }
            // Storing the new x makes the next step incremental instead of measured from the
            // touch-down point.
            this.touchX = x;
            this.touchY = y;
        }
    }

    /**
     * Parameters shadow the fields of the same name, so only the passed values decide what loads.
     * Each index >= 0 replaces one texture: the old holder is disposed, with failures ignored, and
     * a new one loads with its own fixed second and third loadTexture arguments; -1 skips the slot
     * and keeps the old texture.
     */
    private void rebindTextures(final int tornadoShapeTexture, final int backTexture,
                                final int floorTexture, final int dustTexture, final int cloudTexture,
                                final int sunHighIndex, final int sunLowIndex, final int ringTexture) {
        if (tornadoShapeTexture >= 0) {
            if (this.ringMesh != null) {
                try {
                    this.ringMesh.dispose();
                } catch (final Exception x) {
                }

            }
            this.ringMesh = WallpaperRenderer.loadTexture(tornadoShapeTexture, 0, 5);
            this.ringMesh.setFilter(3, 2);
            this.ringMesh.setWrap(3, 3);
        }
        if (dustTexture >= 0) {
            if (this.dustMesh != null) {
                try {
                    this.dustMesh.dispose();
                } catch (final Exception x2) {
                }

            }
            this.dustMesh = WallpaperRenderer.loadTexture(dustTexture, 1, 5);
            this.dustMesh.setFilter(3, 2);
            this.dustMesh.setWrap(3, 3);
        }
        if (cloudTexture >= 0) {
            if (this.cloudShadowMesh != null) {
                try {
                    this.cloudShadowMesh.dispose();
                } catch (final Exception x3) {
                }

            }
            this.cloudShadowMesh = WallpaperRenderer.loadTexture(cloudTexture, 2, 5);
            this.cloudShadowMesh.setFilter(3, 2);
            this.cloudShadowMesh.setWrap(3, 3);
        }
        if (floorTexture >= 0) {
            if (this.cloudMesh != null) {
                try {
                    this.cloudMesh.dispose();
                } catch (final Exception x4) {
                }

            }
            this.cloudMesh = WallpaperRenderer.loadTexture(floorTexture, 3, 4);
            this.cloudMesh.setFilter(3, 2);
            this.cloudMesh.setWrap(3, 3);
        }
        if (backTexture >= 0) {
            if (this.sunMesh != null) {
                try {
                    this.sunMesh.dispose();
                } catch (final Exception x5) {
                }

            }
            this.sunMesh = WallpaperRenderer.loadTexture(backTexture, 4, 4);
            this.sunMesh.setFilter(3, 2);
            this.sunMesh.setWrap(3, 3);
        }
        if (sunHighIndex >= 0) {
            if (this.dustFx != null) {
                try {
                    this.dustFx.dispose();
                } catch (final Exception x6) {
                }

            }
            this.dustFx = WallpaperRenderer.loadTexture(sunHighIndex, 5, 4);
            this.dustFx.setFilter(3, 2);
            // The three particle and bolt textures use a different wrap setting from the five
            // textures above.
            this.dustFx.setWrap(2, 2);

        }
        if (sunLowIndex >= 0) {
            if (this.rainTexture != null) {
                try {
                    this.rainTexture.dispose();
                } catch (final Exception x6) {
                }

            }
            this.rainTexture = WallpaperRenderer.loadTexture(sunLowIndex, 6, 4);
            this.rainTexture.setFilter(3, 2);
            this.rainTexture.setWrap(2, 2);

        }
        if (ringTexture >= 0) {
            if (this.boltTexture != null) {
                try {
                    this.boltTexture.dispose();
                } catch (final Exception x6) {
                }

            }
            this.boltTexture = WallpaperRenderer.loadTexture(ringTexture, 7, 4);
            this.boltTexture.setFilter(3, 2);
            this.boltTexture.setWrap(2, 2);

        }
    }

    /**
     * ready goes false first so render stops drawing; the remaining steps share one try, so a
     * failure in any of them silently skips the rest.
     */
    @Override
    public final void dispose() {
        this.ready = false;
        try {
            this.prefs.unregisterOnSharedPreferenceChangeListener(this);
            this.prefs = null;
            this.mainShader.dispose();
        } catch (final Exception x) {
        }
    }

    /**
     * Lifting a finger does nothing: the spin keeps coasting on spinVelocity, which render damps
     * each frame.
     */
    @Override
    public final void onTouchUp() {
    }

    @Override
    public final void onDestroy() {
    }

    @Override
    public final void onShow() {
    }

    @Override
    public final void onHide() {
    }

    @Override
    public final void onStart() {
    }

    /**
     * Nothing is released on pause; resume reapplies fpsLimit and may re-roll presets.
     */
    @Override
    public final void pause() {
    }

    @Override
    public final void onRestart() {
    }

    @Override
    public final void onStop() {
    }

    @Override
    public final void onPostRender() {
    }

    /**
     * Selects the drag direction in onDrag: above 0 a drag subtracts from spinVelocity, otherwise
     * it adds.
     */
    private int prefIndex = 67;
    /**
     * Scratch vector that render reloads from the light target before placing each emitter.
     */
    private Vector3 emitterOffset = new Vector3();
    /**
     * Last frame-rate limit from applyBatteryFps, reapplied by resume.
     */
    private float fpsLimit;
    /**
     * Set by preference branches that change a texture; render reloads the pending textures and
     * clears it.
     */
    private boolean prefsChanged = false;

}
