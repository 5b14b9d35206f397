/*
 * Plays the 3D capture and king scenes frame by frame on the stub M3G renderer, as the canvas
 * plays them, and checks that every attacker-defender pair ends, that a rook's extra trail nodes
 * are removed again, and that a capture during a game shows its scene and then hands the turn on.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.m3g.Group;

import org.junit.jupiter.api.Test;

/** The capture and king scenes, played as the canvas plays them: intro frames, then frames to the end. */
class SceneTest {

	/** Returns how many frames renderFrame played before it returned false. */
	static int play(Phone phone) {
		// The first 40 frames are drawn by frame number as the intro; renderFrame then advances
		// the scene itself until it returns false.
		for (int frame = 0; frame < 40; frame++) {
			phone.canvas.scene.drawAtFrame(phone.graphics, frame);
		}
		int frames = 0;
		while (phone.canvas.scene.renderFrame(phone.graphics)) {
			// The cap of 1000 frames turns a scene that never ends into a failure instead of a
			// hung test.
			assertTrue(++frames < 1000, "the scene does not end");
		}
		return frames;
	}

	@Test
	void everyCaptureSceneReachesItsKillFrameAndEnds() throws Exception {
		Phone phone = new Phone();
		for (int attacker = 0; attacker < 6; attacker++) {
			// against a pawn, and against its own kind, which the scene duplicates
			int[] defenders = {0, attacker};
			for (int i = 0; i < 2; i++) {
				String pair = GameCanvas.PIECE_NAMES[attacker] + " takes " + GameCanvas.PIECE_NAMES[defenders[i]];
				phone.canvas.scene.setPieces(GameCanvas.PIECE_NAMES[attacker], "W0", GameCanvas.PIECE_NAMES[defenders[i]], "B1");
				phone.canvas.setCaptureFlag(false);
				assertTrue(play(phone) > 10, pair);
				assertTrue(phone.canvas.captureFlag, pair);
			}
		}
	}

	@Test
	void theKingSceneEnds() throws Exception {
		Phone phone = new Phone();
		phone.canvas.scene.startKingPosition("B0");
		// The king scene takes exactly 46 frames after its 40 intro frames.
		assertEquals(46, play(phone));
	}

	@Test
	void aRookAttackerBuildsItsTrailAndTheSceneRemovesIt() throws Exception {
		Phone phone = new Phone();
		// find looks a node up by its user ID; the rook's group gains six children when it attacks
		// and must lose them by the end of play.
		Group rook = (Group) phone.canvas.scene.world.find(660);
		int children = rook.getChildCount();
		phone.canvas.scene.setPieces("Rook", "W0", "Queen", "B0");
		assertEquals(children + 6, rook.getChildCount());
		play(phone);
		assertEquals(children, rook.getChildCount());
	}

	@Test
	void aCaptureInTheGamePlaysItsSceneAndTheGameGoesOn() throws Exception {
		Phone phone = new Phone().newGame(GameCanvas.TWO_PLAYERS, 0, 0);
		phone.move(52, 36).move(11, 27);
		// Pawn e4 takes pawn d5, which starts the capture scene instead of finishing the move at
		// once.
		phone.tap(36).tap(27);
		assertEquals(GameCanvas.SCENE, phone.canvas.screen);
		assertEquals("PAWN TAKES PAWN", phone.canvas.sceneCaption);
		phone.settle();
		assertTrue(phone.canvas.captureFlag);
		assertEquals(GameCanvas.PLAY, phone.canvas.screen);
		// After the scene the move stands and black is to move.
		assertEquals(1, phone.canvas.engine.side);
	}
}
