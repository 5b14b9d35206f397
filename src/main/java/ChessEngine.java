/*
 * Plays chess for an interactive game on a 64-square board. Square 0 is black's back-rank corner
 * (a8) and square 63 is white's (h1), and white pawns move toward lower indices. A caller writes a
 * command code into outputBuffer[0] and calls dispatchCommand. That code runs a search, lists
 * moves, takes back or replays a move, or dumps the board, and writes the answer into the same
 * buffer, with squares turned by 180 degrees when the player holds black. Moves are generated into
 * per-ply slices of shared move arrays, made and unmade through parallel undo arrays, and searched
 * with iterative-deepening alpha-beta plus a capture-only quiescence search. Game results add
 * score bonuses that feed saved records, while static fields driven by a once-a-second timer keep
 * the clocks.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.rms.RecordStore;

final class ChessEngine {
   /**
    * side is the color to move and xside the other one. Colors are 0 white and 1 black. Every
    * make, unmake or null move flips both with ^= 1, so they always stay complements.
    */
   byte side = 0;
   byte xside = 1;
   /**
    * Four castling bits: 1 white king side (king 60 to 62), 2 white queen side (60 to 58), 4 black
    * king side (4 to 6), 8 black queen side (4 to 2). makeMove clears them when a king or rook
    * home square is left or landed on.
    */
   byte castleRights = 15;
   /**
    * Square a pawn skipped over on the last double push, or -1. Only moves flagged 3 (en passant)
    * land on it.
    */
   byte enPassantSquare = -1;
   /**
    * First attacker found by the last isSquareAttacked call, -1 when none. Check reports copy it
    * straight after the attack test, before another call can overwrite it.
    */
   byte foundSquare = -1;
   /**
    * Moves since the last capture or pawn move; any move flagged 2 or above resets it. At 32 the
    * search scores a draw and decideGameState declares one, and countRepetitions looks back only
    * this far.
    */
   byte halfMoveClock = 0;
   /**
    * Distance from the search root. moveListEnd always equals ply + 1, so the moves of ply p lie
    * between moveListStart[p] and moveListStart[p + 1].
    */
   int ply = 0;
   int moveListEnd = 1;
   /**
    * 1 while both sides keep enough pawns and pieces (see countPieces); null-move pruning is used
    * only then.
    */
   byte middlegame = 1;
   /**
    * Iterative-deepening limit, also the multiplier of every score bonus. loadRecord sets it to 1,
    * 2 or 3, and loadPosition reads it from the file.
    */
   byte searchDepth = 1;
   /**
    * Board arrays by square. pieceType is 0 pawn, 1 knight, 2 bishop, 3 rook, 4 queen, 5 king or
    * -1 for empty. pieceColor is 0, 1 or -1. An empty square holds -1 in both arrays.
    */
   byte[] pieceType = new byte[64];
   byte[] pieceColor = new byte[64];
   /**
    * historyScore[from][to] grows by the remaining depth each time that move raises alpha. It
    * orders quiet moves and is cleared at the start of every searchRoot.
    */
   int[][] historyScore = new int[64][64];
   /**
    * King square per color, kept current by makeMove and unmakeMove so the check test needs no
    * board scan.
    */
   byte[] kingSquare = new byte[2];
   /**
    * Parallel move list shared by all plies: from, to, promotion type (0 none), flags and ordering
    * score. Flags are 0 quiet, 1 castle, 2 piece capture, 3 en passant, 4 double pawn push, 5
    * single pawn push, 6 pawn capture, 7 promotion push and 8 promotion capture.
    */
   byte[] moveFrom = new byte[1024];
   byte[] moveTo = new byte[1024];
   byte[] movePromo = new byte[1024];
   byte[] moveFlags = new byte[1024];
   int[] moveScore = new int[1024];
   /**
    * Ordering score for capturing, or promoting to, each piece type. All are above 999995, so
    * captures and promotions sort ahead of killer-boosted (500000) and history-scored quiet moves.
    */
   int[] pieceBaseScores = new int[]{1000000, 1000010, 1000020, 1000030, 1000040, 1000050};
   /**
    * Start index of each ply's move slice. The entry at ply + 1 also serves as the append cursor
    * while that ply is being generated.
    */
   int[] moveListStart = new int[19];
   /**
    * One undo entry per played move, the latest at undoCount - 1. Each holds the move, the
    * captured type (-1 for none) and the castle rights, en passant square, half-move clock and
    * mover's king square from before the move. unmakeMove leaves entries in place, which is what
    * lets redoMove replay a taken-back move.
    */
   byte[] undoFrom = new byte[256];
   byte[] undoTo = new byte[256];
   byte[] undoExtra = new byte[256];
   byte[] undoFlags = new byte[256];
   byte[] undoCaptured = new byte[256];
   byte[] undoCastle = new byte[256];
   byte[] undoEpSquare = new byte[256];
   byte[] undoHalfMove = new byte[256];
   byte[] undoKingSquare = new byte[256];
   public int undoCount = 0;
   /**
    * Per piece type, whether a move takes one step (pawn, knight, king) or slides along its ray
    * (bishop, rook, queen).
    */
   boolean[] pieceStepsOnce = new boolean[]{true, true, false, false, false, true};
   /**
    * Ray count per type. It is 0 for pawns because pawn moves are generated by separate code.
    */
   byte[] pieceMoveCount = new byte[]{0, 8, 4, 4, 8, 8};
   /**
    * Offsets on a 16-wide 0x88 board: the first eight are rank, file and diagonal steps, the last
    * eight knight jumps. For example, e1 is 116 there and 116 - 16 = 100 is e2.
    */
   byte[] directionOffsets = new byte[]{16, -16, 1, -1, 17, -17, 15, -15, 31, 33, 18, 14, -31, -33, -18, -14};
   /**
    * First direction index per type: knights at 8, bishops at 4 (the diagonals only), and rooks,
    * queens and kings at 0. With pieceMoveCount, rooks get four straight rays and queens and kings
    * all eight.
    */
   byte[] pieceDirStart = new byte[]{0, 8, 4, 0, 0, 0};
   /**
    * Row p holds, from index p onward, the best line found below ply p as packed moves (from | to
    * << 8 | promo << 16 | flags << 24), and pvLength[p] is where that row ends. Row 0 is the line
    * the root search returns.
    */
   int[][] pvTable = new int[19][19];
   byte[] pvLength = new byte[19];
   /**
    * Still on the previous iteration's best line. markPrincipalVariation clears it as soon as a
    * ply lacks that line's move.
    */
   boolean followPv;
   /**
    * From and to of the last move that caused a beta cutoff at each ply, boosted in ordering by
    * boostKiller.
    */
   byte[] killerFrom = new byte[19];
   byte[] killerTo = new byte[19];
   /**
    * 65-byte command and result buffer shared with the caller. Index 0 is the command code and the
    * rest the reply, padded with -1.
    */
   byte[] outputBuffer;
   /**
    * Number of taken-back moves that redoMove can still play forward. replayMove and
    * buildMovesFrom reset it to 0.
    */
   byte redoCount = 0;
   /**
    * Scratch for buildMovesFrom, in view coordinates, where -1 means not found. The targets are
    * reset to -1 once copied into the output.
    */
   byte enPassantTarget = -1;
   byte castleFirstTarget = -1;
   byte castleFirstRookFrom = -1;
   byte castleFirstRookTo = -1;
   byte castleSecondTarget = -1;
   byte castleSecondRookFrom = -1;
   byte castleSecondRookTo = -1;
   /**
    * Shared scratch registers. isSquareAttacked, selectBestMove, countPieces,
    * setCastleRookSquares, evaluate and addPromotionMoves overwrite them, so a value held here
    * lasts only until the next such call. dispatchCommand reads tempByte as the number of output
    * entries in use.
    */
   int loopIndex;
   int tempValue;
   int tempIndex;
   int tempOffset;
   byte tempByte;
   /**
    * moveBonuses[color][move index] is the score a move earned. scoreForSide adds the entries
    * below undoCount to sideScore.
    */
   short[][] moveBonuses = new short[2][256];
   /**
    * Score carried over per color, restored by loadRecord from a save that already folded the
    * bonuses in.
    */
   int[] sideScore = new int[2];
   /**
    * Per captured or promoted type, the weight that addMoveBonus multiplies by searchDepth.
    */
   public byte[] pieceWeights = new byte[]{2, 8, 13, 14, 27, 8};
   /**
    * Record slots used by the records object and SaveManager. otherSlot is the second record whose
    * rating updateStatistics also rewrites.
    */
   public static byte saveSlot = 0;
   public static byte otherSlot = 0;
   private static byte gameMode = 0;
   private static byte gameLevel = 0;
   public String name;
   /**
    * While pendingMoveCount is nonzero, decideGameState counts its calls up to twice this value
    * instead of testing for mate or draws.
    */
   public byte pendingMoveCount;
   public int pendingValue;
   public String[] names = new String[0];
   public byte startSide;
   /**
    * Fixed values used by evaluate for rooks (550) and queens (1000). Kings count 0, and pawns and
    * minors take their values from the square tables instead.
    */
   int[] pieceMaterial = new int[]{0, 0, 0, 550, 1000, 0};
   /**
    * Square values shared by knights and bishops of both colors, rising from 330 on the rim to 333
    * in the centre.
    */
   int[] minorTable = new int[]{330, 330, 330, 330, 330, 330, 330, 330, 330, 330, 331, 331, 331, 331, 330, 330, 330, 331, 331, 332, 332, 331, 331, 330, 330, 331, 332, 333, 333, 332, 331, 330, 330, 331, 332, 333, 333, 332, 331, 330, 330, 331, 331, 332, 332, 331, 331, 330, 330, 330, 331, 331, 331, 331, 330, 330, 330, 330, 330, 330, 330, 330, 330, 330};
   /**
    * Pawn square values, read at the square itself for black and at 63 - square for white. A white
    * pawn on 52 reads index 11 and a black pawn on 12 reads index 12, both 101.
    */
   int[] pawnTable = new int[]{100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 101, 101, 100, 100, 100, 99, 99, 100, 101, 101, 100, 99, 99, 98, 99, 100, 101, 101, 100, 99, 98, 97, 98, 99, 100, 100, 99, 98, 97, 96, 96, 97, 98, 98, 97, 96, 96, 95, 95, 95, 96, 96, 95, 95, 95, 100, 100, 100, 100, 100, 100, 100, 100};
   private static Timer timer;
   /**
    * timeLimit is the full budget the clock bonus compares against. timeLeft drops by one per
    * timer tick and never stays below 0.
    */
   private static int timeLimit = 0;
   private static int timeLeft = 0;
   /**
    * Per clock (0 white, 1 black): each tick adds one to both counters of the owning clock while
    * it runs.
    */
   private static int[] elapsedTimes = new int[2];
   private static int[] remainingTimes = new int[2];
   private static boolean[] clockStopped = new boolean[2];
   /**
    * Index of the clock the timer ticks, or -1 for none.
    */
   private static byte clockOwner;
   private byte playerSide = 0;
   /**
    * Undo index of the move that last received a bonus, and that bonus type. scoreForSide reads
    * both.
    */
   private int lastMoveIndex = 0;
   private byte lastScoreType = 0;
   /**
    * Color that received the game-won bonus, compared by scoreForSide.
    */
   public byte winningColor = 0;
   /**
    * Counts decideGameState calls in pending mode and serves as the legal-move scan index
    * otherwise.
    */
   int pendingStep = 0;
   boolean lastGameWon = false;
   boolean lastGameLost = false;
   /**
    * Makes the next non-pending decideGameState end the game for the player's color; it is cleared
    * once used.
    */
   public static boolean forceWin = false;
   private RecordStore recordStore = null;
   byte recordSlot;
   /**
    * Win, loss and draw counters read from the records and written back by updateStatistics.
    */
   public static byte wins = 0;
   public static byte losses = 0;
   public static byte draws = 0;

   /**
    * Reads a position file: depth, name, pending move count and value, pending names, starting
    * side, then square and piece pairs ending with -1. Any read error is printed and leaves the
    * state partly loaded.
    */
   public final void loadPosition(String fileName) {
      try {
         TokenReader reader = new TokenReader(fileName);
         this.searchDepth = (byte)reader.readInt();
         this.name = reader.readLine();
         this.pendingMoveCount = (byte)reader.readInt();
         this.pendingValue = reader.readInt();
         reader.readLine();

         int sq;
         if(this.pendingMoveCount != 0) {
            // names only ever grows. A shorter list reuses the old array, so entries past
            // pendingMoveCount can still hold names from an earlier file.
            if(this.names.length < this.pendingMoveCount) {
               this.names = null;
               this.names = new String[this.pendingMoveCount];
            }

            for(byte idx = 0; idx < this.pendingMoveCount; ++idx) {
               this.names[idx] = reader.readLine();
            }
         }

         this.startSide = (byte)reader.readInt();
         this.side = this.startSide;
         // The starting side also fixes the player's color. Black to move makes the player black,
         // and every square later reported to the view is then turned by 63 - square.
         if(this.side == 1) {
            this.xside = 0;
            GameCanvas.playerWhite = false;
         } else {
            this.xside = 1;
            GameCanvas.playerWhite = true;
         }

         // The board is cleared first because the file lists only occupied squares.
         for(byte idx = 0; idx < 64; ++idx) {
            this.pieceColor[idx] = -1;
            this.pieceType[idx] = -1;
         }

         // piece codes 0..5 are white, 6..11 are black
         while((sq = reader.readInt()) != -1) {
            byte piece;
            if((piece = (byte)reader.readInt()) < 6) {
               this.pieceColor[sq] = 0;
               this.pieceType[sq] = piece;
            } else {
               this.pieceColor[sq] = 1;
               this.pieceType[sq] = (byte)(piece - 6);
            }

            // King squares come from the pieces read. A color whose king is absent keeps its
            // previous kingSquare entry.
            if(this.pieceType[sq] == 5) {
               this.kingSquare[this.pieceColor[sq]] = (byte)sq;
            }
         }

         reader.close();
         // Castle rights are set to all four whatever the file holds; makeMove clears them only
         // when a home square is touched.
         this.castleRights = 15;
         this.enPassantSquare = -1;
         this.halfMoveClock = 0;
         this.ply = 0;
         this.moveListEnd = 1;
         this.moveListStart[0] = 0;
         this.redoCount = 0;
         this.undoCount = 0;
         this.enPassantSquare = -1;
         this.foundSquare = -1;
         this.halfMoveClock = 0;
         this.middlegame = 1;
         this.followPv = false;
         // The root list is generated with ply 0 and moveListEnd 1 already set. replayMove,
         // buildMovesFrom and decideGameState look for moves between 0 and moveListStart[1].
         this.generateMoves();
         if(this.outputBuffer == null) {
            this.outputBuffer = new byte[65];
         }

         // Fills all 65 output entries, from 64 down to 0, with -1.
         this.tempIndex = 65;

         while(--this.tempIndex >= 0) {
            this.outputBuffer[this.tempIndex] = -1;
         }

         this.sideScore[0] = 0;
         this.sideScore[1] = 0;
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Sets up the standard starting position with white to move and clears the move history,
    * pending moves and scores.
    */
   public final void reset() {
      // Back-rank types from file a to h: rook, knight, bishop, queen, king, bishop, knight, rook.
      byte[] backRank = new byte[]{3, 1, 2, 4, 5, 2, 1, 3};
      this.loopIndex = 8;

      // Each pass fills one file across all ranks: black on 0 to 15, empty 16 to 47, white on 48
      // to 63.
      while(--this.loopIndex >= 0) {
         this.pieceColor[this.loopIndex] = 1;
         this.pieceColor[this.loopIndex + 8] = 1;
         this.pieceColor[this.loopIndex + 48] = 0;
         this.pieceColor[this.loopIndex + 56] = 0;
         this.pieceColor[this.loopIndex + 16] = -1;
         this.pieceColor[this.loopIndex + 24] = -1;
         this.pieceColor[this.loopIndex + 32] = -1;
         this.pieceColor[this.loopIndex + 40] = -1;
         this.pieceType[this.loopIndex] = backRank[this.loopIndex];
         this.pieceType[this.loopIndex + 56] = backRank[this.loopIndex];
         this.pieceType[this.loopIndex + 8] = 0;
         this.pieceType[this.loopIndex + 48] = 0;
         this.pieceType[this.loopIndex + 16] = -1;
         this.pieceType[this.loopIndex + 24] = -1;
         this.pieceType[this.loopIndex + 32] = -1;
         this.pieceType[this.loopIndex + 40] = -1;
      }

      this.side = 0;
      this.xside = 1;
      this.castleRights = 15;
      this.enPassantSquare = -1;
      this.halfMoveClock = 0;
      this.ply = 0;
      this.moveListEnd = 1;
      this.undoCount = 0;
      this.moveListStart[0] = 0;
      this.kingSquare[0] = 60;
      this.kingSquare[1] = 4;
      // Generation reads ply and moveListEnd, so they are reset above before the root list is
      // built.
      this.generateMoves();
      if(this.outputBuffer == null) {
         this.outputBuffer = new byte[65];
      }

      this.tempIndex = 65;

      while(--this.tempIndex >= 0) {
         this.outputBuffer[this.tempIndex] = -1;
      }

      this.pendingMoveCount = 0;
      this.pendingValue = 0;
      this.sideScore[0] = 0;
      this.sideScore[1] = 0;
   }

   /**
    * Reports whether any piece of attackerColor attacks square. The first attacker found is left
    * in foundSquare (-1 if none). Pawns are tested first from the square they would attack from:
    * a white pawn sits at square+7 or square+9, a black one at square-7 or square-9.
    */
   private boolean isSquareAttacked(int square, byte attackerColor) {
      // Extra type accepted on the current rays: the knight itself on the knight pass, then the
      // queen for each later pass.
      int alsoType = 1;
      this.foundSquare = -1;
      if(attackerColor == 0) {
         if((square & 7) > 0) {
            this.loopIndex = square + 7;
            if(this.loopIndex < 64 && this.pieceType[this.loopIndex] == 0 && this.pieceColor[this.loopIndex] == 0) {
               this.foundSquare = (byte)this.loopIndex;
               return true;
            }
         }

         if((square & 7) < 7) {
            this.loopIndex = square + 9;
            if(this.loopIndex < 64 && this.pieceType[this.loopIndex] == 0 && this.pieceColor[this.loopIndex] == 0) {
               this.foundSquare = (byte)this.loopIndex;
               return true;
            }
         }
      } else {
         if((square & 7) < 7) {
            this.loopIndex = square - 7;
            if(this.loopIndex >= 0 && this.pieceType[this.loopIndex] == 0 && this.pieceColor[this.loopIndex] == 1) {
               this.foundSquare = (byte)this.loopIndex;
               return true;
            }
         }

         if((square & 7) > 0) {
            this.loopIndex = square - 9;
            if(this.loopIndex >= 0 && this.pieceType[this.loopIndex] == 0 && this.pieceColor[this.loopIndex] == 1) {
               this.foundSquare = (byte)this.loopIndex;
               return true;
            }
         }
      }

      // walk the 0x88 rays; after the knight pass a queen also counts for bishop, rook and king rays
      this.tempValue = (square << 1) - (square & 7);
      this.tempByte = 1;

      while(this.tempByte <= 5) {
         this.tempOffset = this.pieceDirStart[this.tempByte];
         // The queen pass is skipped because queens are already matched on the bishop, rook and
         // king rays.
         if(this.tempByte != 4) {
            int dir = this.pieceMoveCount[this.tempByte];

            while(--dir >= 0) {
               int probe = this.tempValue;
               this.loopIndex = square;

               // A nonzero (probe & 136) means the step left the board. From e1 (116), a step of
               // +16 gives 132, whose 128 bit ends the ray.
               while(((probe += this.directionOffsets[this.tempOffset + dir]) & 136) == 0) {
                  // Converts back to 0..63 as (rank * 16 + file + file) >> 1 = rank * 8 + file;
                  // for example 100 gives (100 + 4) >> 1 = 52.
                  this.loopIndex = probe + (probe & 7) >> 1;
                  if(this.pieceType[this.loopIndex] != this.tempByte && this.pieceType[this.loopIndex] != alsoType || this.pieceColor[this.loopIndex] != attackerColor) {
                     // pieceStepsOnce is true for the knight and the king and false for the bishop
                     // and the rook. So only bishops and rooks keep walking through empty squares,
                     // while every other piece stops after one step.
                     if(!this.pieceStepsOnce[this.tempByte] && this.pieceColor[this.loopIndex] < 0) {
                        continue;
                     }

                     break;
                  }

                  this.foundSquare = (byte)this.loopIndex;
                  return true;
               }
            }

            alsoType = 4;
         }

         ++this.tempByte;
      }

      return false;
   }

   /**
    * Appends every pseudo-legal move of side to the current ply's slice, castling and en passant
    * included. King safety is left to makeMove, which rejects moves that expose the king and
    * castles through attacked squares.
    */
   public final void generateMoves() {
      // Starts this ply's slice empty, right where it begins. The cursor then grows as moves are
      // added.
      this.moveListStart[this.moveListEnd] = this.moveListStart[this.ply];

      for(int sq = 0; sq < 64; ++sq) {
         if(this.pieceType[sq] >= 0 && this.pieceColor[sq] == this.side) {
            if(this.pieceType[sq] == 0) {
               if(this.side == 0) {
                  // White pawns capture toward sq - 9 and sq - 7. The file tests stop an a-file or
                  // h-file pawn from wrapping onto the far edge of the next rank.
                  if((sq & 7) != 0 && this.pieceColor[sq - 9] == 1) {
                     this.addMove(sq, sq - 9, 6, true);
                  }

                  if((sq & 7) != 7 && this.pieceColor[sq - 7] == 1) {
                     this.addMove(sq, sq - 7, 6, true);
                  }

                  // A single push needs an empty square ahead. The double push is only tried from
                  // 48 to 55 with both squares empty, and is flagged 4 so makeMove records the
                  // skipped square.
                  if(this.pieceColor[sq - 8] < 0) {
                     this.addMove(sq, sq - 8, 5, true);
                     if(sq >= 48 && this.pieceColor[sq - 16] < 0) {
                        this.addMove(sq, sq - 16, 4, false);
                     }
                  }
               } else {
                  if((sq & 7) != 0 && this.pieceColor[sq + 7] == 0) {
                     this.addMove(sq, sq + 7, 6, true);
                  }

                  if((sq & 7) != 7 && this.pieceColor[sq + 9] == 0) {
                     this.addMove(sq, sq + 9, 6, true);
                  }

                  if(this.pieceColor[sq + 8] < 0) {
                     this.addMove(sq, sq + 8, 5, true);
                     if(sq <= 15 && this.pieceColor[sq + 16] < 0) {
                        this.addMove(sq, sq + 16, 4, false);
                     }
                  }
               }
            } else {
               // 0x88 form of sq, rank * 16 + file; for example 60 becomes 116.
               int base = (sq << 1) - (sq & 7);
               byte dirCount = this.pieceMoveCount[this.pieceType[sq]];
               byte dirStart = this.pieceDirStart[this.pieceType[sq]];

               for(int dir = 0; dir < dirCount; ++dir) {
                  int probe = base;
                  byte offset = this.directionOffsets[dirStart + dir];

                  while(((probe += offset) & 136) == 0) {
                     int target = probe + (probe & 7) >> 1;
                     // An occupied square ends the ray. An enemy there yields a capture flagged 2,
                     // while an own piece yields nothing.
                     if(this.pieceColor[target] >= 0) {
                        if(this.pieceColor[target] == this.xside) {
                           this.addMove(sq, target, 2, false);
                        }
                        break;
                     }

                     this.addMove(sq, target, 0, false);
                     if(this.pieceStepsOnce[this.pieceType[sq]]) {
                        break;
                     }
                  }
               }
            }
         }
      }

      if(this.side == 0) {
         // Castling needs its rights bit and empty squares between king and rook. The queen side
         // also needs 57 or 1 empty, though the king never crosses it.
         if((this.castleRights & 1) != 0 && this.pieceType[61] < 0 && this.pieceType[62] < 0) {
            this.addMove(60, 62, 1, false);
         }

         if((this.castleRights & 2) != 0 && this.pieceType[57] < 0 && this.pieceType[58] < 0 && this.pieceType[59] < 0) {
            this.addMove(60, 58, 1, false);
         }
      } else {
         if((this.castleRights & 4) != 0 && this.pieceType[5] < 0 && this.pieceType[6] < 0) {
            this.addMove(4, 6, 1, false);
         }

         if((this.castleRights & 8) != 0 && this.pieceType[1] < 0 && this.pieceType[2] < 0 && this.pieceType[3] < 0) {
            this.addMove(4, 2, 1, false);
         }
      }

      // Capturers of the en passant square sit at ep + 7 or ep + 9 for white and ep - 9 or ep - 7
      // for black, with the same wrap guards as normal captures.
      if(this.enPassantSquare >= 0) {
         if(this.side == 0) {
            if((this.enPassantSquare & 7) != 0 && this.pieceColor[this.enPassantSquare + 7] == 0 && this.pieceType[this.enPassantSquare + 7] == 0) {
               this.addMove(this.enPassantSquare + 7, this.enPassantSquare, 3, false);
            }

            if((this.enPassantSquare & 7) != 7 && this.pieceColor[this.enPassantSquare + 9] == 0 && this.pieceType[this.enPassantSquare + 9] == 0) {
               this.addMove(this.enPassantSquare + 9, this.enPassantSquare, 3, false);
            }
         } else {
            if((this.enPassantSquare & 7) != 0 && this.pieceColor[this.enPassantSquare - 9] == 1 && this.pieceType[this.enPassantSquare - 9] == 0) {
               this.addMove(this.enPassantSquare - 9, this.enPassantSquare, 3, false);
            }

            if((this.enPassantSquare & 7) != 7 && this.pieceColor[this.enPassantSquare - 7] == 1 && this.pieceType[this.enPassantSquare - 7] == 0) {
               this.addMove(this.enPassantSquare - 7, this.enPassantSquare, 3, false);
            }
         }
      }

   }

   /**
    * Same walk as generateMoves but keeps only captures, en passant and pushes onto the last rank,
    * so quiesce follows only moves that change material.
    */
   private void generateTacticalMoves() {
      try {
         this.moveListStart[this.moveListEnd] = this.moveListStart[this.ply];
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      for(int sq = 0; sq < 64; ++sq) {
         if(this.pieceType[sq] >= 0 && this.pieceColor[sq] == this.side) {
            if(this.pieceType[sq] == 0) {
               if(this.side == 0) {
                  if((sq & 7) != 0 && this.pieceColor[sq - 9] == 1) {
                     this.addMove(sq, sq - 9, 6, true);
                  }

                  if((sq & 7) != 7 && this.pieceColor[sq - 7] == 1) {
                     this.addMove(sq, sq - 7, 6, true);
                  }

                  // A white pawn on 8 to 15 pushing onto an empty square promotes. Plain pushes
                  // are left out here.
                  if(sq <= 15 && this.pieceColor[sq - 8] < 0) {
                     this.addPromotionMoves(sq, sq - 8);
                  }
               } else {
                  if((sq & 7) != 0 && this.pieceColor[sq + 7] == 0) {
                     this.addMove(sq, sq + 7, 6, true);
                  }

                  if((sq & 7) != 7 && this.pieceColor[sq + 9] == 0) {
                     this.addMove(sq, sq + 9, 6, true);
                  }

                  if(sq >= 48 && this.pieceColor[sq + 8] < 0) {
                     this.addPromotionMoves(sq, sq + 8);
                  }
               }
            } else {
               int base = (sq << 1) - (sq & 7);
               byte dirCount = this.pieceMoveCount[this.pieceType[sq]];
               byte dirStart = this.pieceDirStart[this.pieceType[sq]];

               for(int dir = 0; dir < dirCount; ++dir) {
                  int probe = base;
                  byte offset = this.directionOffsets[dirStart + dir];

                  while(((probe += offset) & 136) == 0) {
                     int target = probe + (probe & 7) >> 1;
                     if(this.pieceColor[target] >= 0) {
                        if(this.pieceColor[target] == this.xside) {
                           this.addMove(sq, target, 2, false);
                        }
                        break;
                     }

                     // Non-captures are not added, but sliders keep walking past empty squares to
                     // reach a capture further along.
                     if(this.pieceStepsOnce[this.pieceType[sq]]) {
                        break;
                     }
                  }
               }
            }
         }
      }

      if(this.enPassantSquare >= 0) {
         if(this.side == 0) {
            if((this.enPassantSquare & 7) != 0 && this.pieceColor[this.enPassantSquare + 7] == 0 && this.pieceType[this.enPassantSquare + 7] == 0) {
               this.addMove(this.enPassantSquare + 7, this.enPassantSquare, 3, false);
            }

            if((this.enPassantSquare & 7) != 7 && this.pieceColor[this.enPassantSquare + 9] == 0 && this.pieceType[this.enPassantSquare + 9] == 0) {
               this.addMove(this.enPassantSquare + 9, this.enPassantSquare, 3, false);
            }
         } else {
            if((this.enPassantSquare & 7) != 0 && this.pieceColor[this.enPassantSquare - 9] == 1 && this.pieceType[this.enPassantSquare - 9] == 0) {
               this.addMove(this.enPassantSquare - 9, this.enPassantSquare, 3, false);
            }

            if((this.enPassantSquare & 7) != 7 && this.pieceColor[this.enPassantSquare - 7] == 1 && this.pieceType[this.enPassantSquare - 7] == 0) {
               this.addMove(this.enPassantSquare - 7, this.enPassantSquare, 3, false);
            }
         }
      }

   }

   /**
    * Appends one move at the cursor moveListStart[moveListEnd]. A pawn move marked checkPromotion
    * that lands on rank 0 (white) or rank 7 (black) becomes four promotion entries instead.
    */
   private void addMove(int from, int to, int flags, boolean checkPromotion) {
      if(this.pieceType[from] < 0) {
         return;
      }

      if(checkPromotion) {
         if(this.side == 0) {
            if(to <= 7) {
               this.addPromotionMoves(from, to);
               return;
            }
         } else if(to >= 56) {
            this.addPromotionMoves(from, to);
            return;
         }
      }

      int idx = this.moveListStart[this.moveListEnd];
      this.moveFrom[idx] = (byte)from;
      this.moveTo[idx] = (byte)to;
      this.movePromo[idx] = 0;
      this.moveFlags[idx] = (byte)flags;
      // Captures are scored victim first, attacker second: pawn takes queen is 1000040 - 0 and
      // queen takes pawn 1000000 - 4. Quiet moves take their history score, 0 until they have
      // raised alpha.
      this.moveScore[idx] = this.pieceColor[to] >= 0?this.pieceBaseScores[this.pieceType[to]] - this.pieceType[from]:this.historyScore[from][to];
      ++this.moveListStart[this.moveListEnd];
   }

   /**
    * Writes four entries promoting to knight (1) through queen (4), scored 1000010 to 1000040 so
    * the queen comes first. A move 8 squares straight is flagged 7 and a diagonal one 8. It uses
    * tempByte as its counter.
    */
   private void addPromotionMoves(int from, int to) {
      int idx = this.moveListStart[this.moveListEnd];

      for(this.tempByte = 1; this.tempByte <= 4; ++this.tempByte) {
         this.moveFrom[idx] = (byte)from;
         this.moveTo[idx] = (byte)to;
         this.movePromo[idx] = this.tempByte;
         if(from - to != 8 && to - from != 8) {
            this.moveFlags[idx] = 8;
         } else {
            this.moveFlags[idx] = 7;
         }

         this.moveScore[idx] = this.pieceBaseScores[this.tempByte];
         ++idx;
      }

      this.moveListStart[this.moveListEnd] = idx;
   }

   /**
    * Plays either list entry packed (fromArrays) or a packed int from | to << 8 | promo << 16 |
    * flags << 24. It returns false with the position unchanged when the move is illegal.
    */
   private boolean makeMove(int packed, boolean fromArrays) {
      byte from;
      byte to;
      byte promo;
      byte flags;
      if(fromArrays) {
         from = this.moveFrom[packed];
         to = this.moveTo[packed];
         promo = this.movePromo[packed];
         flags = this.moveFlags[packed];
      } else {
         from = (byte)(packed & 255);
         to = (byte)(packed >> 8 & 255);
         promo = (byte)(packed >> 16 & 255);
         flags = (byte)(packed >> 24 & 255);
      }

      // Castling is refused while in check, or if the square the king crosses or lands on is
      // attacked. Nothing is recorded before these returns, so there is nothing to undo.
      if(flags == 1) {
         if(this.isSquareAttacked(this.kingSquare[this.side], this.xside)) {
            return false;
         }

         // Picks the rook's corner (tempValue) and castled square (tempIndex); for example king to
         // 62 moves the rook from 63 to 61. The rook moves before the undo record is written, and
         // unmakeMove puts it back through setCastleRookSquares.
         switch(to) {
         case 2:
            if(this.isSquareAttacked(2, this.xside)) {
               return false;
            }

            if(this.isSquareAttacked(3, this.xside)) {
               return false;
            }

            this.tempValue = 0;
            this.tempIndex = 3;
            break;
         case 6:
            if(this.isSquareAttacked(5, this.xside)) {
               return false;
            }

            if(this.isSquareAttacked(6, this.xside)) {
               return false;
            }

            this.tempValue = 7;
            this.tempIndex = 5;
            break;
         case 58:
            if(this.isSquareAttacked(58, this.xside)) {
               return false;
            }

            if(this.isSquareAttacked(59, this.xside)) {
               return false;
            }

            this.tempValue = 56;
            this.tempIndex = 59;
            break;
         case 62:
            if(this.isSquareAttacked(61, this.xside)) {
               return false;
            }

            if(this.isSquareAttacked(62, this.xside)) {
               return false;
            }

            this.tempValue = 63;
            this.tempIndex = 61;
            break;
         default:
            this.tempValue = -1;
            this.tempIndex = -1;
         }

         this.pieceColor[this.tempIndex] = this.pieceColor[this.tempValue];
         this.pieceType[this.tempIndex] = this.pieceType[this.tempValue];
         this.pieceColor[this.tempValue] = -1;
         this.pieceType[this.tempValue] = -1;
      }

      // The undo entry is written before the board changes. undoCaptured reads the destination
      // first, so it holds -1 for quiet moves and for en passant.
      this.undoFrom[this.undoCount] = from;
      this.undoTo[this.undoCount] = to;
      this.undoExtra[this.undoCount] = promo;
      this.undoFlags[this.undoCount] = flags;
      this.undoCaptured[this.undoCount] = this.pieceType[to];
      this.undoCastle[this.undoCount] = this.castleRights;
      this.undoEpSquare[this.undoCount] = this.enPassantSquare;
      this.undoHalfMove[this.undoCount] = this.halfMoveClock;
      this.undoKingSquare[this.undoCount] = this.kingSquare[this.side];
      // ply, moveListEnd and undoCount advance together here, and unmakeMove lowers all three.
      ++this.ply;
      ++this.moveListEnd;
      ++this.undoCount;
      // Leaving or landing on a home square clears the matching rights. Capturing a rook on 63,
      // for example, clears bit 1, the white king side.
      if(from == 0 || to == 0) {
         this.castleRights &= 7;
      }

      if(from == 4 || to == 4) {
         this.castleRights &= 3;
      }

      if(from == 7 || to == 7) {
         this.castleRights &= 11;
      }

      if(from == 56 || to == 56) {
         this.castleRights &= 13;
      }

      if(from == 60 || to == 60) {
         this.castleRights &= 12;
      }

      if(from == 63 || to == 63) {
         this.castleRights &= 14;
      }

      // A double push marks the skipped square: white 52 to 36 gives 44, and black 12 to 28 gives
      // 20.
      this.enPassantSquare = (byte)(flags == 4?(this.side == 0?to + 8:to - 8):-1);
      // Flags 2 and above are captures, en passant and all pawn moves, the moves that cannot be
      // undone over the board.
      if(flags >= 2) {
         this.halfMoveClock = 0;
      } else {
         ++this.halfMoveClock;
      }

      // The king square is updated before from is emptied, since the test reads the piece there.
      if(this.pieceType[from] == 5) {
         this.kingSquare[this.side] = to;
      }

      this.pieceColor[to] = this.side;
      // Flags 7 and 8 replace the pawn with the promotion type.
      this.pieceType[to] = flags >= 7?promo:this.pieceType[from];
      this.pieceColor[from] = -1;
      this.pieceType[from] = -1;
      // En passant removes the pawn behind the target: to + 8 when white moves, to - 8 when black
      // does.
      if(flags == 3) {
         this.pieceColor[this.side == 0?to + 8:to - 8] = -1;
         this.pieceType[this.side == 0?to + 8:to - 8] = -1;
      }

      this.side ^= 1;
      this.xside ^= 1;
      // a move that leaves the own king attacked is taken back
      if(this.isSquareAttacked(this.kingSquare[this.xside], this.side)) {
         // unmakeMove also lowers ply, moveListEnd and undoCount, so an illegal move leaves every
         // counter as it was.
         this.unmakeMove();
         return false;
      }

      return true;
   }

   /**
    * Reverses the latest makeMove from the undo entry at undoCount - 1. Sides are flipped back
    * first, so inside this method side is again the mover.
    */
   private void unmakeMove() {
      this.side ^= 1;
      this.xside ^= 1;
      --this.ply;
      --this.moveListEnd;
      --this.undoCount;
      byte from = this.undoFrom[this.undoCount];
      byte to = this.undoTo[this.undoCount];
      byte flags = this.undoFlags[this.undoCount];
      this.castleRights = this.undoCastle[this.undoCount];
      this.enPassantSquare = this.undoEpSquare[this.undoCount];
      this.halfMoveClock = this.undoHalfMove[this.undoCount];
      this.kingSquare[this.side] = this.undoKingSquare[this.undoCount];
      this.pieceColor[from] = this.side;
      // A promoted piece goes back to being a pawn (type 0).
      this.pieceType[from] = flags >= 7?0:this.pieceType[to];
      // The captured piece comes back with the opponent's color, or the square goes empty when
      // undoCaptured is -1.
      this.pieceColor[to] = this.undoCaptured[this.undoCount] < 0?-1:this.xside;
      this.pieceType[to] = this.undoCaptured[this.undoCount];
      // The rook returns from its castled square (tempValue) to its corner (tempIndex).
      if(flags == 1) {
         this.setCastleRookSquares(to);
         this.pieceColor[this.tempIndex] = this.side;
         this.pieceType[this.tempIndex] = 3;
         this.pieceColor[this.tempValue] = -1;
         this.pieceType[this.tempValue] = -1;
      }

      // The pawn taken en passant comes back behind the target square.
      if(flags == 3) {
         this.pieceColor[this.side == 0?to + 8:to - 8] = this.xside;
         this.pieceType[this.side == 0?to + 8:to - 8] = 0;
      }

   }

   /**
    * Maps a castled king's destination to the rook's castled square (tempValue) and its corner
    * (tempIndex); 62 gives 61 and 63, and 2 gives 3 and 0. Any other square sets both to -1.
    */
   private void setCastleRookSquares(byte square) {
      switch(square) {
      case 2:
         this.tempValue = 3;
         this.tempIndex = 0;
         break;
      case 6:
         this.tempValue = 5;
         this.tempIndex = 7;
         break;
      case 58:
         this.tempValue = 59;
         this.tempIndex = 56;
         break;
      case 62:
         this.tempValue = 61;
         this.tempIndex = 63;
         break;
      default:
         this.tempValue = -1;
         this.tempIndex = -1;
      }

   }

   /**
    * Counts pawns into tempValue and other pieces, kings included, into tempIndex. middlegame is 1
    * only while both counts are above 6, and null-move pruning is only used then.
    */
   private void countPieces() {
      this.tempValue = 0;
      this.tempIndex = 0;
      this.loopIndex = 64;

      while(--this.loopIndex >= 0) {
         if(this.pieceColor[this.loopIndex] >= 0) {
            if(this.pieceType[this.loopIndex] == 0) {
               ++this.tempValue;
            } else {
               ++this.tempIndex;
            }
         }
      }

      this.middlegame = this.tempValue > 6 && this.tempIndex > 6?(byte)1:(byte)0;
   }

   /**
    * Searches from ply 0 and leaves the best line in pvTable[0], its first move in pvTable[0][0].
    * History, killers and the old line are cleared first, so followPv steers only the iterations
    * within this call.
    */
   private void searchRoot() {
      int beta = 100000;
      int alpha = -100000;
      this.ply = 0;
      this.moveListEnd = 1;
      int from = 64;

      while(--from >= 0) {
         this.loopIndex = 64;

         while(--this.loopIndex >= 0) {
            this.historyScore[from][this.loopIndex] = 0;
         }
      }

      int level = 16;

      while(--level >= 0) {
         this.killerFrom[level] = 0;
         this.killerTo[level] = 0;
         this.loopIndex = 16;

         while(--this.loopIndex >= 0) {
            this.pvTable[level][this.loopIndex] = 0;
         }
      }

      // middlegame is decided once per search, from the position at the root.
      this.countPieces();

      // iterative deepening with an aspiration window that is widened when the score falls outside it
      for(int depth = 1; depth <= this.searchDepth; ++depth) {
         int tries = 2;

         while(tries > 0) {
            this.followPv = true;
            this.tempValue = this.alphaBeta(alpha, beta, depth, false);
            // Scores below -9000 mean side is being mated. 9999 comes from a root move that mates
            // at once, since the child returns -10000 + 1. Either way deepening stops.
            if(this.tempValue < -9000 || this.tempValue == 9999) {
               depth = 1000;
               break;
            }

            // Each depth runs at most two searches. A first fail low retries with (-10000, alpha +
            // 1) and a first fail high with (beta - 1, 10000). After the second search the loop
            // ends whatever its result.
            if(this.tempValue <= alpha) {
               if(tries == 2) {
                  beta = alpha + 1;
                  alpha = -10000;
               } else {
                  if(tries != 1) {
                     break;
                  }

                  beta = 10000;
                  alpha = -10000;
               }

               --tries;
               continue;
            }

            if(this.tempValue < beta) {
               break;
            }

            if(tries == 2) {
               alpha = beta - 1;
               beta = 10000;
            } else {
               if(tries != 1) {
                  break;
               }

               beta = 10000;
               alpha = -10000;
            }

            --tries;
         }

         // The next depth starts with a window of 25 either side of this result. A score of 40
         // gives (15, 65), and a later result of 10 then fails low and retries with (-10000, 16).
         alpha = this.tempValue - 25;
         beta = this.tempValue + 25;
      }

   }

   /**
    * Returns 0, 1 or 2 (2 meaning at least two) for the current ply's list. An illegal move is
    * overwritten by the last entry and the list shrinks, and that moved entry is tested next,
    * because idx does not advance.
    */
   private int countLegalMoves() {
      int legalCount = 0;
      int idx = this.moveListStart[this.ply];

      // drops illegal moves from the list and stops once two legal ones are found
      while(idx < this.moveListStart[this.moveListEnd]) {
         if(this.makeMove(idx, true)) {
            ++idx;
            ++legalCount;
            this.unmakeMove();
         } else {
            --this.moveListStart[this.moveListEnd];
            this.moveFrom[idx] = this.moveFrom[this.moveListStart[this.moveListEnd]];
            this.moveTo[idx] = this.moveTo[this.moveListStart[this.moveListEnd]];
            this.movePromo[idx] = this.movePromo[this.moveListStart[this.moveListEnd]];
            this.moveFlags[idx] = this.moveFlags[this.moveListStart[this.moveListEnd]];
            this.moveScore[idx] = this.moveScore[this.moveListStart[this.moveListEnd]];
         }

         if(legalCount > 1) {
            break;
         }
      }

      return legalCount;
   }

   /**
    * Fail-hard negamax from side's view: a cutoff returns beta and a fail low returns alpha. Mate
    * scores -10000 + ply, and repetitions, stalemate and the 32 half-move limit score 0. At ply 7
    * or beyond, or with the undo stack full, it returns the static evaluation.
    */
   private int alphaBeta(int alpha, int beta, int depth, boolean allowNull) {
      int legalMoves = 0;
      if(depth == 0) {
         return this.quiesce(alpha, beta);
      }

      // Starts this ply's line empty, so a node that never raises alpha hands an empty line to its
      // parent.
      this.pvLength[this.ply] = (byte)this.ply;
      int repetitions = this.countRepetitions();
      // Any repetition inside the tree scores as a draw. The root is exempt so a move is still
      // chosen.
      if(this.ply != 0 && repetitions != 0) {
         return 0;
      }

      // The ply guard keeps within the 19-entry ply arrays and the undo guard within the 256 undo
      // entries.
      if(this.ply < 7 && this.undoCount < 255) {
         try {
            this.generateMoves();
         } catch (Exception ex) {
            ex.printStackTrace();
         }

         boolean inCheck;
         // The else branch extends by one ply when in check, and also at the root when
         // countRepetitions gave 2. No null move is tried in either case.
         if(!(inCheck = this.isSquareAttacked(this.kingSquare[this.side], this.xside)) && repetitions != 2) {
            // A null move needs permission from the parent, a middlegame and more than 3 plies
            // left.
            if(allowNull && this.middlegame == 1 && depth > 3) {
               // null move: let the opponent move twice with a reduced depth
               this.side ^= 1;
               this.xside ^= 1;
               ++this.ply;
               ++this.moveListEnd;
               ++this.undoCount;
               // Searches the passed turn with a null window at beta, reduced by 3 plies (depth 5
               // searches 2). allowNull false stops two passes in a row.
               int nullScore = -this.alphaBeta(-beta, -beta + 1, depth - 3, false);
               this.side ^= 1;
               this.xside ^= 1;
               --this.ply;
               --this.moveListEnd;
               --this.undoCount;
               // If passing still scores at least beta, a real move is assumed to as well, and the
               // node is cut off.
               if(nullScore >= beta) {
                  return beta;
               }
            }
         } else {
            ++depth;
         }

         // With exactly one legal reply to check the node is extended again. countLegalMoves also
         // prunes illegal moves from the list here.
         if(inCheck && this.countLegalMoves() == 1) {
            ++depth;
         }

         // Ordering boosts: the line move gets +10000000 and the killer +500000. Then
         // selectBestMove picks the highest score left at each step.
         if(this.followPv) {
            this.markPrincipalVariation();
         }

         this.boostKiller();

         for(int idx = this.moveListStart[this.ply]; idx < this.moveListStart[this.moveListEnd]; ++idx) {
            this.selectBestMove(idx);
            if(this.makeMove(idx, true)) {
               int score = -this.alphaBeta(-beta, -alpha, depth - 1, true);
               this.unmakeMove();
               ++legalMoves;
               if(score > alpha) {
                  // The history reward grows with the remaining depth, so moves that succeed
                  // higher in the tree rank above others later.
                  this.historyScore[this.moveFrom[idx]][this.moveTo[idx]] += depth;
                  if(score >= beta) {
                     // The cutoff move becomes this ply's killer, tried early at this ply in
                     // sibling nodes.
                     this.killerFrom[this.ply] = this.moveFrom[idx];
                     this.killerTo[this.ply] = this.moveTo[idx];
                     return beta;
                  }

                  alpha = score;
                  // moveListEnd is ply + 1 here. This move heads the row and the child's line is
                  // copied behind it; a child line filling indices 1 and 2 gives row entries 0 to
                  // 2.
                  this.pvTable[this.ply][this.ply] = this.moveFrom[idx] + (this.moveTo[idx] << 8) + (this.movePromo[idx] << 16) + (this.moveFlags[idx] << 24);
                  System.arraycopy(this.pvTable[this.moveListEnd], this.moveListEnd, this.pvTable[this.ply], this.moveListEnd, this.pvLength[this.moveListEnd] - this.moveListEnd);
                  this.pvLength[this.ply] = this.pvLength[this.moveListEnd];
               }
            }
         }

         // -10000 + ply makes nearer mates score further from zero: being mated at ply 2 scores
         // -9998, at ply 4 -9996.
         if(legalMoves == 0) {
            if(inCheck) {
               return -10000 + this.ply;
            }

            return 0;
         }

         // A half-move clock of 32 or more is treated as a draw here. decideGameState uses the
         // same limit.
         if(this.halfMoveClock >= 32) {
            return 0;
         }

         return alpha;
      }

      return this.evaluate();
   }

   /**
    * Capture-only search in the same fail-hard window. The static score acts as a lower bound
    * (stand pat), and captures, en passant and promotions are tried on top of it. At ply 7 or
    * beyond, or with the undo stack full, it returns the static score without bounds.
    */
   private int quiesce(int alpha, int beta) {
      int standPat = this.evaluate();
      this.pvLength[this.ply] = (byte)this.ply;
      if(this.ply < 7 && this.undoCount < 255) {
         // If standing still already reaches beta, no capture is needed to prove the cutoff.
         if(standPat >= beta) {
            return beta;
         }

         if(standPat > alpha) {
            alpha = standPat;
         }

         this.generateTacticalMoves();
         if(this.followPv) {
            this.markPrincipalVariation();
         }

         for(int idx = this.moveListStart[this.ply]; idx < this.moveListStart[this.moveListEnd]; ++idx) {
            this.selectBestMove(idx);
            if(this.makeMove(idx, true)) {
               int score = -this.quiesce(-beta, -alpha);
               this.unmakeMove();
               if(score > alpha) {
                  if(score >= beta) {
                     return beta;
                  }

                  alpha = score;
                  this.pvTable[this.ply][this.ply] = this.moveFrom[idx] + (this.moveTo[idx] << 8) + (this.movePromo[idx] << 16) + (this.moveFlags[idx] << 24);
                  System.arraycopy(this.pvTable[this.moveListEnd], this.moveListEnd, this.pvTable[this.ply], this.moveListEnd, this.pvLength[this.moveListEnd] - this.moveListEnd);
                  this.pvLength[this.ply] = this.pvLength[this.moveListEnd];
               }
            }
         }

         return alpha;
      }

      return standPat;
   }

   /**
    * Counts earlier positions that the moves since the last irreversible move lead back to.
    * Positions are judged only by the squares pieces left and entered, with piece identity not
    * considered.
    */
   private int countRepetitions() {
      int[] squareBalance = new int[64];
      int count = 0;
      this.tempValue = 0;
      // With three or fewer reversible moves no position can have come back.
      if(this.halfMoveClock <= 3) {
         return 0;
      }

      // Walks back from the latest entry to undoCount - halfMoveClock - 1, clamped at 0.
      this.loopIndex = this.undoCount - this.halfMoveClock - 1;
      if(this.loopIndex < 0) {
         this.loopIndex = 0;
      }

      // walk back over the reversible moves; a zero balance means a position came back
      this.tempIndex = this.undoCount;

      // Each move raises its from-square balance and lowers its to-square balance. The counter
      // rises whenever a balance ends nonzero and falls whenever one returns to zero.
      while(--this.tempIndex >= this.loopIndex) {
         if(++squareBalance[this.undoFrom[this.tempIndex]] == 0) {
            --this.tempValue;
         } else {
            ++this.tempValue;
         }

         if(--squareBalance[this.undoTo[this.tempIndex]] == 0) {
            --this.tempValue;
         } else {
            ++this.tempValue;
         }

         // Example: Ng1-f3, Ng8-f6, Nf3-g1, Nf6-g8 walked backwards brings the counter to 2, 4, 2
         // and 0, because every balance cancels after the fourth move back. That gives a count of
         // 1.
         if(this.tempValue == 0) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Tests for too little material to mate. Minors are counted per color, and any other piece
    * (kings, pawns of both colors, rooks, queens) counts toward a limit of two, so a third such
    * piece beyond the two kings returns false at once.
    */
   private boolean isDeadPosition() {
      int blackBishops = 0;
      int blackKnights = 0;
      this.loopIndex = 0;
      this.tempValue = 0;
      this.tempIndex = 0;
      int sq = 64;

      while(--sq >= 0) {
         if(this.pieceColor[sq] >= 0) {
            // Black types are negated so one switch can tell colors apart. A black pawn becomes -0
            // = 0 and falls to the default with the white pawns.
            switch(this.pieceColor[sq] == 1?-this.pieceType[sq]:this.pieceType[sq]) {
            case -2:
               ++blackBishops;
               continue;
            case -1:
               ++blackKnights;
               continue;
            case 1:
               ++this.tempIndex;
               continue;
            case 2:
               ++this.tempValue;
               continue;
            default:
               ++this.loopIndex;
               if(this.loopIndex > 2) {
                  return false;
               }
               continue;
            }
         }
      }

      // With only kings and minors left, true when no minor remains, when either side has knights
      // and no bishop, or when either side has no knight and exactly one bishop. For example,
      // kings plus one white bishop meets the white one-bishop test.
      return this.tempIndex == 0 && blackKnights == 0 && this.tempValue == 0 && blackBishops == 0 || this.tempIndex > 0 && this.tempValue == 0 || blackKnights > 0 && blackBishops == 0 || this.tempIndex == 0 && this.tempValue == 1 || blackKnights == 0 && blackBishops == 1;
   }

   /**
    * Finds the move that the previous iteration's line played at this ply (pvTable[0][ply]) and
    * adds 10000000 so it is searched first. followPv stays true only while each ply finds its line
    * move, so boosting stops once the search leaves that line.
    */
   private void markPrincipalVariation() {
      this.followPv = false;
      this.loopIndex = this.moveListStart[this.ply];

      while(this.loopIndex < this.moveListStart[this.moveListEnd]) {
         this.tempValue = this.moveFrom[this.loopIndex] + (this.moveTo[this.loopIndex] << 8) + (this.movePromo[this.loopIndex] << 16) + (this.moveFlags[this.loopIndex] << 24);
         if(this.tempValue == this.pvTable[0][this.ply]) {
            this.followPv = true;
            this.moveScore[this.loopIndex] += 10000000;
            return;
         }

         ++this.loopIndex;
      }

   }

   /**
    * Adds 500000 to this ply's killer move. That ranks it above history-scored quiet moves but
    * below captures and promotions (999995 and up) and the line move.
    */
   private void boostKiller() {
      this.loopIndex = this.moveListStart[this.ply];

      while(this.loopIndex < this.moveListStart[this.moveListEnd]) {
         if(this.moveFrom[this.loopIndex] == this.killerFrom[this.ply] && this.moveTo[this.loopIndex] == this.killerTo[this.ply]) {
            this.moveScore[this.loopIndex] += 500000;
            return;
         }

         ++this.loopIndex;
      }

   }

   /**
    * One step of selection sort: the highest score from index onward is swapped into index, and
    * ties keep the earlier entry. Moves are thus tried best first, and a cutoff saves sorting the
    * rest.
    */
   private void selectBestMove(int index) {
      this.tempValue = this.moveScore[index];
      this.tempIndex = index;
      this.loopIndex = index + 1;

      while(this.loopIndex < this.moveListStart[this.moveListEnd]) {
         if(this.moveScore[this.loopIndex] > this.tempValue) {
            this.tempValue = this.moveScore[this.loopIndex];
            this.tempIndex = this.loopIndex;
         }

         ++this.loopIndex;
      }

      if(this.tempIndex != index) {
         this.tempByte = this.moveFrom[index];
         this.moveFrom[index] = this.moveFrom[this.tempIndex];
         this.moveFrom[this.tempIndex] = this.tempByte;
         this.tempByte = this.moveTo[index];
         this.moveTo[index] = this.moveTo[this.tempIndex];
         this.moveTo[this.tempIndex] = this.tempByte;
         this.tempByte = this.movePromo[index];
         this.movePromo[index] = this.movePromo[this.tempIndex];
         this.movePromo[this.tempIndex] = this.tempByte;
         this.tempByte = this.moveFlags[index];
         this.moveFlags[index] = this.moveFlags[this.tempIndex];
         this.moveFlags[this.tempIndex] = this.tempByte;
         this.loopIndex = this.moveScore[index];
         this.moveScore[index] = this.moveScore[this.tempIndex];
         this.moveScore[this.tempIndex] = this.loopIndex;
      }

   }

   /**
    * Sums material and square values with white positive and returns the total from side's view.
    * Pawns (95 to 101) and minors (330 to 333) are valued only by their tables, rooks and queens
    * by 550 and 1000, and kings add 0.
    */
   private int evaluate() {
      this.tempValue = 0;
      this.loopIndex = 64;

      while(--this.loopIndex >= 0) {
         if(this.pieceColor[this.loopIndex] >= 0) {
            if(this.pieceColor[this.loopIndex] == 0) {
               if(this.pieceType[this.loopIndex] == 0) {
                  this.tempValue += this.pawnTable[63 - this.loopIndex];
               } else if(this.pieceType[this.loopIndex] <= 2) {
                  this.tempValue += this.minorTable[this.loopIndex];
               } else {
                  this.tempValue += this.pieceMaterial[this.pieceType[this.loopIndex]];
               }
            } else if(this.pieceType[this.loopIndex] == 0) {
               this.tempValue -= this.pawnTable[this.loopIndex];
            } else if(this.pieceType[this.loopIndex] <= 2) {
               this.tempValue -= this.minorTable[this.loopIndex];
            } else {
               this.tempValue -= this.pieceMaterial[this.pieceType[this.loopIndex]];
            }
         }
      }

      return this.side == 0?this.tempValue:-this.tempValue;
   }

   /**
    * Zeroes both clocks, leaves them stopped with no owner and starts a fresh once-a-second timer.
    */
   public static void resetClock() {
      if(timer != null) {
         stopTimer();
      }

      timer = null;
      // stopTimer drops the clock arrays, so they are rebuilt here before being zeroed.
      if(elapsedTimes == null) {
         elapsedTimes = new int[2];
         remainingTimes = new int[2];
         clockStopped = new boolean[2];
      }

      elapsedTimes[0] = 0;
      elapsedTimes[1] = 0;
      remainingTimes[0] = 0;
      remainingTimes[1] = 0;
      clockStopped[0] = true;
      clockStopped[1] = true;
      timeLimit = 0;
      timeLeft = 0;
      clockOwner = -1;
      startTimer();
   }

   /**
    * Sets both the full budget and the countdown to seconds.
    */
   public static final void setClock(int seconds) {
      setClockValues(seconds, seconds);
   }

   private static void setClockValues(int limit, int left) {
      timeLimit = limit;
      timeLeft = left;
   }

   public static final int getTimeLeft() {
      return timeLeft;
   }

   /**
    * Loads one clock's counters, stopped and with no owner, so nothing ticks until startClock
    * runs. Any color other than 0 selects black's clock, which is why callers pass 6 for black.
    */
   public static void setClockBudget(byte color, int used, int budget) {
      int clock;
      if(color == 0) {
         clock = 0;
      } else {
         clock = 1;
      }

      clockOwner = -1;
      elapsedTimes[clock] = used;
      remainingTimes[clock] = budget;
      clockStopped[clock] = true;
   }

   /**
    * Makes color's clock the ticking one, starting from budget, and zeroes the other clock's
    * remaining counter. Elapsed counters are kept.
    */
   public static void startClock(byte color, int budget) {
      int clock;
      if(color == 0) {
         clock = 0;
         remainingTimes[1] = 0;
      } else {
         clock = 1;
         remainingTimes[0] = 0;
      }

      clockOwner = (byte)clock;
      remainingTimes[clock] = budget;
      clockStopped[clock] = false;
   }

   /**
    * Stops color's clock. For black, a remaining counter of 0 also adds one to its elapsed count.
    */
   public static void stopClock(byte color) {
      int clock;
      if(color == 0) {
         clock = 0;
      } else {
         clock = 1;
      }

      clockStopped[clock] = true;
      if(clock == 1 && remainingTimes[1] == 0) {
         ++elapsedTimes[1];
      }

   }

   /**
    * Replaces any running timer with one that ticks at once and then every second. The task reads
    * the static clock state through the package accessors at the end of the class.
    */
   private static void startTimer() {
      if(timer != null) {
         timer.cancel();
      }

      timer = new Timer();
      // ticks once a second for the side whose clock is active
      timer.scheduleAtFixedRate(new TimerTask() {
         public final void run() {
            // Nothing happens with no owner or while the game is paused. Otherwise the owning
            // clock counts up by one if it runs.
            if(ChessEngine.getClockOwner() != -1 && !GameCanvas.paused) {
               if(!ChessEngine.getClockStopped()[ChessEngine.getClockOwner()]) {
                  ChessEngine.getRemainingTime()[ChessEngine.getClockOwner()]++;
                  ChessEngine.getElapsedTimes()[ChessEngine.getClockOwner()]++;
               }

               // timeLeft falls on every counted tick, even while the owning clock is stopped.
               // Landing on -1 snaps it back to 0, so 1 goes to 0, then -1, then 0 again.
               ChessEngine.decrementTime();
               if(ChessEngine.getRemaining() == -1) {
                  ChessEngine.setTimeLeft(0);
               }
            }
         }
      }, 0L, 1000L);
   }

   /**
    * Cancels the timer and drops the clock arrays. resetClock has to run before any clock call
    * that indexes them.
    */
   public static void stopTimer() {
      if(timer != null) {
         timer.cancel();
      }

      timer = null;
      elapsedTimes = null;
      remainingTimes = null;
      clockStopped = null;
   }

   /**
    * Reads the counter that the timer adds to for color, with 0 selecting white and any other
    * value black.
    */
   public static int getClockValue(byte color) {
      int clock;
      if(color == 0) {
         clock = 0;
      } else {
         clock = 1;
      }

      return remainingTimes[clock];
   }

   private static int getElapsed(byte color) {
      int clock;
      if(color == 0) {
         clock = 0;
      } else {
         clock = 1;
      }

      return elapsedTimes[clock];
   }

   public static byte getGameMode() {
      return gameMode;
   }

   public static byte getGameLevel() {
      return gameLevel;
   }

   public final void resetWithMode(byte mode) {
      this.configure(mode, (byte)0, (byte)0);
   }

   public final void startWith(byte mode, byte level) {
      this.configure(mode, level, (byte)0);
   }

   /**
    * Starts a new game configuration: it stores mode, level and player side, clears every move
    * bonus and empties the undo history. resetWithMode and startWith pass 0 for what they omit.
    */
   public final void configure(byte mode, byte level, byte player) {
      gameMode = mode;
      gameLevel = level;
      this.lastMoveIndex = 0;

      for(int idx = 0; idx < 256; ++idx) {
         this.moveBonuses[1][idx] = 0;
         this.moveBonuses[0][idx] = 0;
      }

      this.undoCount = 0;
      this.playerSide = player;
   }

   /**
    * Adds color's move bonuses up to undoCount to its carried score. In mode 1 level 0 a final win
    * triples the winner's total and zeroes the loser's. For example winner 40 at depth 2 after
    * move 30 gives 120 + 100 = 220, while a loser's 25 becomes 0 - 60 = -60. A final draw doubles
    * it.
    */
   public final int scoreForSide(byte color) {
      int score = this.sideScore[color];

      for(int idx = 0; idx < this.undoCount; ++idx) {
         score += this.moveBonuses[color][idx];
      }

      if(gameMode == 1 && gameLevel == 0) {
         if(this.lastScoreType == 1) {
            if(this.winningColor == color) {
               score += 2 * score;
               if(this.lastMoveIndex > 29) {
                  score += 50 * this.searchDepth;
               }
            } else {
               score += -score;
               if(this.lastMoveIndex > 29) {
                  score += -30 * this.searchDepth;
               }
            }
         } else if(this.lastScoreType == 2) {
            score += score;
         }
      }

      return score;
   }

   /**
    * Records a bonus for the last move made (index undoCount - 1). Bonus types are 0 capture, 1
    * game won, 2 draw, 3 promotion and 4 clock bonus. Stepping back to an earlier move first
    * clears all bonuses from that move on.
    */
   private void addMoveBonus(byte bonusType, byte color) {
      if(this.undoCount <= 0) {
         return;
      }

      int last = this.undoCount - 1;
      if(this.lastMoveIndex > last) {
         for(int idx = last; idx < 256; ++idx) {
            this.moveBonuses[1][idx] = 0;
            this.moveBonuses[0][idx] = 0;
         }
      }

      this.lastMoveIndex = last;
      this.lastScoreType = bonusType;
      if(gameMode == 0 || gameMode == 1 || gameMode == 2) {
         switch(bonusType) {
         case 0:
            if(this.undoCaptured[last] < 0) {
               break;
            }

            // A capture earns the victim's weight times depth; taking a rook at depth 2 gives 14 *
            // 2 = 28.
            this.moveBonuses[color][last] += (short)(this.pieceWeights[this.undoCaptured[last]] * this.searchDepth);
            break;
         case 1:
            if(color == 1) {
               this.moveBonuses[1][last] += (short)(50 * this.searchDepth);
               this.moveBonuses[0][last] += (short)(-30 * this.searchDepth);
               break;
            }

            this.moveBonuses[0][last] += (short)(50 * this.searchDepth);
            this.moveBonuses[1][last] += (short)(-30 * this.searchDepth);
            break;
         case 2:
            this.moveBonuses[1][last] += (short)(20 * this.searchDepth);
            this.moveBonuses[0][last] += (short)(20 * this.searchDepth);
            break;
         case 3:
            if(this.undoExtra[last] != 0) {
               // A promotion earns twice the new piece's weight times depth; a queen at depth 3
               // gives 27 * 3 * 2 = 162.
               this.moveBonuses[color][last] += (short)(this.pieceWeights[this.undoExtra[last]] * this.searchDepth * 2);
            }
            break;
         default:
            break;
         }
      }

      // The clock bonus is only given after move 30, and only in mode 1 level 0 or mode 2 level 1.
      if(this.lastMoveIndex > 29 && (gameMode == 1 && gameLevel == 0 || gameMode == 2 && gameLevel == 1)) {
         switch(bonusType) {
         case 4: {
            // Reads clock 0 when color is the player's own color, and black's clock (6 selects it)
            // otherwise.
            int clockColor = 6;
            if(GameCanvas.playerWhite && color == 0 || !GameCanvas.playerWhite && color == 1) {
               clockColor = 0;
            }

            int bonus = 0;
            // Bonus by clock value against the budget: with timeLimit 600, under 150 gives 4 *
            // depth, 150 to 300 gives 3 * depth, up to 450 gives 2 * depth, and above that 0.
            if(getClockValue((byte)clockColor) < timeLimit / 4) {
               bonus = 4 * this.searchDepth;
            } else if(getClockValue((byte)clockColor) >= timeLimit / 4 && getClockValue((byte)clockColor) <= timeLimit / 2) {
               bonus = 3 * this.searchDepth;
            } else if(getClockValue((byte)clockColor) >= timeLimit / 2 && getClockValue((byte)clockColor) <= timeLimit * 3 / 4) {
               bonus = 2 * this.searchDepth;
            }

            this.moveBonuses[color][last] += bonus;
            break;
         }
         default:
            break;
         }
      }
   }

   /**
    * Decides the result after a move, once the root list has been regenerated for the new side to
    * move. Codes: 0 play on, 1 black wins, 2 white wins, 3 stalemate, 4 repetition, 5 half-move
    * limit, 6 dead position, 7 check, 8 end of the pending sequence without check. Wins, losses
    * and draws are tallied and saved on the way.
    */
   private int decideGameState() {
      // In pending mode each call only adds bonuses. With pendingMoveCount 3 the first five calls
      // return 0 and the sixth ends the mode, returning 1 or 2 if side is in check and 8 if not.
      if(this.pendingMoveCount != 0) {
         ++this.pendingStep;
         this.addMoveBonus((byte)4, this.xside);
         this.addMoveBonus((byte)0, this.xside);
         this.addMoveBonus((byte)3, this.xside);
         if(this.pendingStep < this.pendingMoveCount * 2) {
            return 0;
         }

         this.pendingMoveCount = 0;
         this.pendingValue = 0;
         this.pendingStep = 0;
         return this.isSquareAttacked(this.kingSquare[this.side], this.xside)?(this.side == 0?1:2):8;
      }

      // look for any legal move
      this.pendingStep = 0;

      // Stops at the first root move that makeMove accepts. pendingStep reaching moveListStart[1]
      // means no legal move exists.
      while(this.pendingStep < this.moveListStart[1]) {
         if(this.makeMove(this.pendingStep, true)) {
            this.unmakeMove();
            break;
         }

         ++this.pendingStep;
      }

      // Each addMoveBonus call records its type as lastScoreType. A win or draw bonus added below
      // comes last, so it is the type that scoreForSide sees.
      this.addMoveBonus((byte)4, this.xside);
      this.addMoveBonus((byte)0, this.xside);
      this.addMoveBonus((byte)3, this.xside);
      // The counters are reloaded from the records for this mode and slot before any increment.
      wins = GameCanvas.records.getScore(GameCanvas.records.modeCode, saveSlot);
      losses = GameCanvas.records.getTimer(GameCanvas.records.modeCode, saveSlot);
      draws = GameCanvas.records.getCounter(GameCanvas.records.modeCode, saveSlot);
      if(this.pendingStep != this.moveListStart[1] && !forceWin) {
         // Three earlier returns of the same squares count as a draw by repetition.
         if(this.countRepetitions() == 3) {
            this.addMoveBonus((byte)2, this.xside);
            ++draws;
            this.updateStatistics();
            return 4;
         }

         if(this.halfMoveClock >= 32) {
            this.addMoveBonus((byte)2, this.xside);
            ++draws;
            this.updateStatistics();
            return 5;
         }

         if(this.isDeadPosition()) {
            this.addMoveBonus((byte)2, this.xside);
            ++draws;
            this.updateStatistics();
            return 6;
         }

         // Code 7 only reports check; the game goes on.
         if(this.isSquareAttacked(this.kingSquare[this.side], this.xside)) {
            return 7;
         }

         return 0;
      }

      // No legal move: in check the side to move loses (1 when white is mated, 2 when black is),
      // otherwise it is stalemate (3).
      int result = this.isSquareAttacked(this.kingSquare[this.side], this.xside)?(this.side == 0?1:2):3;
      // forceWin overrides the result in the player's favour: 1 when the player is black, 2 when
      // white.
      if(forceWin) {
         if(!GameCanvas.playerWhite) {
            result = 1;
         } else {
            result = 2;
         }
      }

      // Wins and losses are tallied from the player's side: a black win is a win only when the
      // player holds black.
      if(result == 1) {
         this.addMoveBonus((byte)1, (byte)1);
         this.winningColor = 1;
         if(!GameCanvas.playerWhite) {
            ++wins;
            this.lastGameWon = true;
            this.lastGameLost = false;
         } else {
            ++losses;
            this.lastGameWon = false;
            this.lastGameLost = true;
         }
      } else if(result == 2) {
         this.addMoveBonus((byte)1, (byte)0);
         this.winningColor = 0;
         if(GameCanvas.playerWhite) {
            ++wins;
            this.lastGameWon = true;
            this.lastGameLost = false;
         } else {
            ++losses;
            this.lastGameWon = false;
            this.lastGameLost = true;
         }
      } else if(result == 3) {
         this.addMoveBonus((byte)2, this.xside);
         ++draws;
         this.lastGameLost = false;
         this.lastGameWon = false;
      }

      forceWin = false;
      this.updateStatistics();
      return result;
   }

   /**
    * Writes the win, loss and draw counters and a score for the player's color into the records
    * for saveSlot, then saves that slot.
    */
   private void updateStatistics() {
      int score;
      if(GameCanvas.playerWhite) {
         score = this.scoreForSide((byte)0);
      } else {
         score = this.scoreForSide((byte)1);
      }

      GameCanvas.records.setScore(wins, GameCanvas.records.modeCode, saveSlot);
      GameCanvas.records.setTimer(losses, GameCanvas.records.modeCode, saveSlot);
      GameCanvas.records.setCounter(draws, GameCanvas.records.modeCode, saveSlot);
      // In mode 1, level 2 stores the score outright, and level 1 stores it only when it beats the
      // tally already recorded.
      if(getGameMode() == 1) {
         if(getGameLevel() == 2) {
            GameCanvas.records.setTally((byte)score, GameCanvas.records.variantCode, saveSlot);
         } else if(getGameLevel() == 1 && score > GameCanvas.records.getTally(GameCanvas.records.modeCode, saveSlot)) {
            GameCanvas.records.setBonus((byte)score, GameCanvas.records.variantCode, saveSlot);
         }
      } else if(getGameLevel() == 2) {
         byte ownRating = GameCanvas.records.getRating(GameCanvas.records.modeCode, saveSlot);
         byte otherRating = GameCanvas.records.getRating(GameCanvas.records.modeCode, otherSlot);
         int ownPoints = 0;
         int otherPoints = 0;
         wins = GameCanvas.records.getScore(GameCanvas.records.modeCode, saveSlot);
         losses = GameCanvas.records.getTimer(GameCanvas.records.modeCode, saveSlot);
         draws = GameCanvas.records.getCounter(GameCanvas.records.modeCode, saveSlot);
         byte otherWins = GameCanvas.records.getScore(GameCanvas.records.modeCode, otherSlot);
         byte otherLosses = GameCanvas.records.getTimer(GameCanvas.records.modeCode, otherSlot);
         byte otherDraws = GameCanvas.records.getCounter(GameCanvas.records.modeCode, otherSlot);
         if(ownRating > otherRating) {
            if(this.lastGameWon) {
               ownPoints = 20 * wins - 10 * losses + 5 * draws + 140;
               otherPoints = 20 * otherWins - 10 * otherLosses + 5 * otherDraws - 50;
            } else if(this.lastGameLost) {
               ownPoints = 20 * wins - 10 * losses + 5 * draws - 100;
               otherPoints = 20 * otherWins - 10 * otherLosses + 5 * otherDraws + 200;
            } else if(!this.lastGameWon && !this.lastGameLost) {
               ownPoints = 20 * wins - 10 * losses + 5 * draws + 10;
               otherPoints = 20 * otherWins - 10 * otherLosses + 5 * otherDraws + 10;
            }
         } else if(ownRating < otherRating) {
            if(this.lastGameLost) {
               ownPoints = 20 * wins - 10 * losses + 5 * draws + 140;
               otherPoints = 20 * otherWins - 10 * otherLosses + 5 * otherDraws - 50;
            } else if(this.lastGameWon) {
               ownPoints = 20 * wins - 10 * losses + 5 * draws - 100;
               otherPoints = 20 * otherWins - 10 * otherLosses + 5 * otherDraws + 200;
            } else if(!this.lastGameWon && !this.lastGameLost) {
               ownPoints = 20 * wins - 10 * losses + 5 * draws + 10;
               otherPoints = 20 * otherWins - 10 * otherLosses + 5 * otherDraws + 10;
            }
         } else if(this.lastGameWon) {
            ownPoints = 20 * wins - 10 * losses + 5 * draws + 30;
            otherPoints = 20 * otherWins - 10 * otherLosses + 5 * otherDraws - 20;
         } else if(this.lastGameLost) {
            ownPoints = 20 * wins - 10 * losses + 5 * draws - 20;
            otherPoints = 20 * otherWins - 10 * otherLosses + 5 * otherDraws + 30;
         } else if(!this.lastGameWon && !this.lastGameLost) {
            ownPoints = 20 * wins - 10 * losses + 5 * draws + 10;
            otherPoints = 20 * otherWins - 10 * otherLosses + 5 * otherDraws + 10;
         }

         GameCanvas.records.setRating((byte)ownPoints, GameCanvas.records.modeCode, saveSlot);
         GameCanvas.records.setRating((byte)otherPoints, GameCanvas.records.modeCode, otherSlot);
      } else if(score > GameCanvas.records.getRating(GameCanvas.records.modeCode, saveSlot)) {
         GameCanvas.records.setRating((byte)score, GameCanvas.records.modeCode, saveSlot);
      }

      GameCanvas.records.saveRecord(saveSlot);
   }

   /**
    * Plays the engine's best move, then fills outputBuffer. Index 2 holds the kind (1 normal, 2 en
    * passant, 3 castle), 3 and 4 from and to, 5 and 6 the extra square or rook squares, 7 to 9 the
    * promotion, 14 the decideGameState code, and 15 and 16 the king and attacker when in check.
    */
   private void computeBestMove() {
      this.searchRoot();
      // Plays the line's first move in packed form, then regenerates the root list so
      // decideGameState and later commands see the new position.
      this.makeMove(this.pvTable[0][0], false);
      this.outputBuffer[0] = 1;
      this.ply = 0;
      this.moveListEnd = 1;
      this.generateMoves();
      this.outputBuffer[14] = (byte)this.decideGameState();
      this.outputBuffer[1] = 1;
      this.outputBuffer[2] = 1;
      this.outputBuffer[3] = (byte)(this.pvTable[0][0] & 255);
      this.outputBuffer[4] = (byte)(this.pvTable[0][0] >> 8 & 255);
      // After makeMove, side is the opponent. When side is 0 black captured en passant, so the
      // white pawn stood at to - 8.
      if((this.pvTable[0][0] >> 24 & 255) == 3) {
         this.outputBuffer[2] = 2;
         if(this.side == 0) {
            this.outputBuffer[5] = (byte)(this.outputBuffer[4] - 8);
         } else {
            this.outputBuffer[5] = (byte)(this.outputBuffer[4] + 8);
         }
      }

      // Castle output: index 5 is the rook's corner (tempIndex) and index 6 its castled square
      // (tempValue).
      if((this.pvTable[0][0] >> 24 & 255) == 1) {
         this.outputBuffer[2] = 3;
         this.setCastleRookSquares(this.outputBuffer[4]);
         this.outputBuffer[5] = (byte)this.tempIndex;
         this.outputBuffer[6] = (byte)this.tempValue;
      }

      this.outputBuffer[9] = (byte)(this.pvTable[0][0] >> 16 & 255);
      if(this.outputBuffer[9] != 0) {
         this.outputBuffer[8] = this.outputBuffer[4];
         this.outputBuffer[7] = 1;
      } else {
         this.outputBuffer[9] = -1;
      }

      if(this.outputBuffer[14] == 7) {
         this.outputBuffer[15] = this.kingSquare[this.side];
         this.outputBuffer[16] = this.foundSquare;
      }

      // For a black player every square is turned by 63 - square, so 60 becomes 3.
      if(!GameCanvas.playerWhite) {
         this.outputBuffer[3] = (byte)(63 - this.outputBuffer[3]);
         this.outputBuffer[4] = (byte)(63 - this.outputBuffer[4]);
         this.outputBuffer[5] = (byte)(63 - this.outputBuffer[5]);
         this.outputBuffer[6] = (byte)(63 - this.outputBuffer[6]);
         this.outputBuffer[8] = (byte)(63 - this.outputBuffer[8]);
         this.outputBuffer[11] = (byte)(63 - this.outputBuffer[11]);
         this.outputBuffer[15] = (byte)(63 - this.outputBuffer[15]);
         this.outputBuffer[16] = (byte)(63 - this.outputBuffer[16]);
      }

      this.tempByte = 17;
   }

   public final void flipSides() {
      this.side ^= 1;
      this.xside ^= 1;
   }

   /**
    * Applies a move sent by the view: [1] from, [2] to and [3] promotion type, squares in view
    * coordinates. A negative from plays nothing and only refreshes the game state. A new move
    * makes taken-back moves unreachable, so redoCount is reset.
    */
   private void replayMove() {
      this.redoCount = 0;
      this.tempValue = this.outputBuffer[1];
      this.tempIndex = this.outputBuffer[2];
      this.tempOffset = this.outputBuffer[3];
      if(this.tempValue >= 0) {
         if(!GameCanvas.playerWhite) {
            this.tempValue = (byte)(63 - this.tempValue);
            this.tempIndex = (byte)(63 - this.tempIndex);
         }

         this.loopIndex = this.moveListStart[1];

         // Only a move in the root list can be played, and makeMove still refuses an illegal one.
         while(--this.loopIndex >= 0) {
            if(this.moveFrom[this.loopIndex] == this.tempValue && this.moveTo[this.loopIndex] == this.tempIndex && this.movePromo[this.loopIndex] == this.tempOffset) {
               this.makeMove(this.loopIndex, true);
               this.ply = 0;
               this.moveListEnd = 1;
               this.generateMoves();
               break;
            }
         }
      }

      this.outputBuffer[0] = 1;
      this.tempIndex = 17;

      // Clears entries 1 to 16 but keeps the command byte.
      while(--this.tempIndex > 0) {
         this.outputBuffer[this.tempIndex] = -1;
      }

      this.outputBuffer[14] = (byte)this.decideGameState();
      if(this.outputBuffer[14] == 7) {
         // Check squares are turned for a black player just as the move squares were.
         this.outputBuffer[15] = GameCanvas.playerWhite?this.kingSquare[this.side]:(byte)(63 - this.kingSquare[this.side]);
         this.outputBuffer[16] = GameCanvas.playerWhite?this.foundSquare:(byte)(63 - this.foundSquare);
      }

      this.tempByte = 17;
   }

   /**
    * Lists legal destinations of the piece on square (view coordinates) for the side to move.
    * Destinations start at index 2 with their count in [1]. A tail follows: marker 1 and the en
    * passant target, or marker 2 with king target, rook from and rook to for one castle, or marker
    * 3 with a second such triple.
    */
   private void buildMovesFrom(byte square) {
      byte count = 2;
      this.redoCount = 0;
      if(!GameCanvas.playerWhite) {
         square = (byte)(63 - square);
      }

      int idx = this.moveListStart[1];

      // Walks the root list backwards, so destinations come out in reverse list order. Each
      // candidate is made and unmade to test its legality.
      while(--idx >= 0) {
         if(this.moveFrom[idx] == square && this.makeMove(idx, true)) {
            this.unmakeMove();
            this.outputBuffer[count] = GameCanvas.playerWhite?this.moveTo[idx]:(byte)(63 - this.moveTo[idx]);
            if(this.moveFlags[idx] == 3) {
               this.enPassantTarget = this.outputBuffer[count];
            }

            if(this.moveFlags[idx] == 1) {
               if(this.castleFirstTarget < 0) {
                  this.castleFirstTarget = this.outputBuffer[count];
                  this.setCastleRookSquares(this.moveTo[idx]);
                  if(GameCanvas.playerWhite) {
                     this.castleFirstRookFrom = (byte)this.tempIndex;
                     this.castleFirstRookTo = (byte)this.tempValue;
                  } else {
                     this.castleFirstRookFrom = (byte)(63 - this.tempIndex);
                     this.castleFirstRookTo = (byte)(63 - this.tempValue);
                  }
               } else {
                  this.castleSecondTarget = this.outputBuffer[count];
                  this.setCastleRookSquares(this.moveTo[idx]);
                  if(GameCanvas.playerWhite) {
                     this.castleSecondRookFrom = (byte)this.tempIndex;
                     this.castleSecondRookTo = (byte)this.tempValue;
                  } else {
                     this.castleSecondRookFrom = (byte)(63 - this.tempIndex);
                     this.castleSecondRookTo = (byte)(63 - this.tempValue);
                  }
               }
            }

            ++count;
         }
      }

      this.outputBuffer[1] = (byte)(count - 2);
      // Only one tail is written, and an en passant target is checked first.
      if(this.enPassantTarget >= 0) {
         this.outputBuffer[count++] = 1;
         this.outputBuffer[count++] = this.enPassantTarget;
         this.enPassantTarget = -1;
      } else if(this.castleFirstTarget >= 0) {
         this.outputBuffer[count++] = 2;
         this.outputBuffer[count++] = this.castleFirstTarget;
         this.outputBuffer[count++] = this.castleFirstRookFrom;
         this.outputBuffer[count++] = this.castleFirstRookTo;
         this.castleFirstTarget = -1;
         this.castleFirstRookFrom = -1;
         this.castleFirstRookFrom = -1;
         if(this.castleSecondTarget >= 0) {
            // count - 4 is the marker slot just written, changed to 3 when a second castle
            // follows.
            this.outputBuffer[count - 4] = 3;
            this.outputBuffer[count++] = this.castleSecondTarget;
            this.outputBuffer[count++] = this.castleSecondRookFrom;
            this.outputBuffer[count++] = this.castleSecondRookTo;
            this.castleSecondTarget = -1;
            this.castleSecondRookFrom = -1;
            this.castleSecondRookFrom = -1;
         }
      }

      this.tempByte = count;
   }

   /**
    * Lists, in view coordinates, the squares of side's pieces that the opponent attacks, with
    * their count in [1].
    */
   private void buildThreatenedPieces() {
      byte count = 2;
      int sq = 64;

      while(--sq >= 0) {
         if(this.pieceType[sq] >= 0 && this.pieceColor[sq] == this.side && this.isSquareAttacked(sq, this.xside)) {
            this.outputBuffer[count++] = GameCanvas.playerWhite?(byte)sq:(byte)(63 - sq);
         }
      }

      this.outputBuffer[1] = (byte)(count - 2);
      this.tempByte = count;
   }

   /**
    * Searches without playing the result: [2] from, [3] to and [4] promotion type of the suggested
    * move. Every move the search makes it also unmakes, so the position is unchanged.
    */
   private void buildHintMoves() {
      this.searchRoot();
      this.outputBuffer[1] = 0;
      this.outputBuffer[2] = (byte)(this.pvTable[0][0] & 255);
      this.outputBuffer[3] = (byte)(this.pvTable[0][0] >> 8 & 255);
      this.outputBuffer[4] = (byte)(this.pvTable[0][0] >> 16 & 255);
      if(!GameCanvas.playerWhite) {
         this.outputBuffer[2] = (byte)(63 - this.outputBuffer[2]);
         this.outputBuffer[3] = (byte)(63 - this.outputBuffer[3]);
      }

      this.tempByte = 5;
   }

   /**
    * Takes back one move. With the player as black, at least two moves must exist, so the engine's
    * opening move is never undone. redoCount records how many moves can be played forward
    * again.
    */
   private void takeBackMove() {
      this.tempIndex = 17;

      while(--this.tempIndex > 0) {
         this.outputBuffer[this.tempIndex] = -1;
      }

      if(this.undoCount > 1 || this.undoCount > 0 && GameCanvas.playerWhite) {
         ++this.redoCount;
         // undoCount is lowered to address the entry being taken back.
         --this.undoCount;
         this.outputBuffer[1] = 1;
         this.outputBuffer[2] = 1;
         // from and to are swapped so the view moves the piece back.
         this.outputBuffer[3] = this.undoTo[this.undoCount];
         this.outputBuffer[4] = this.undoFrom[this.undoCount];
         // The en passant pawn reappears behind the target: [11] its square, [12] type 0 and [13]
         // its color. Its color is side, which here is still the side that was captured. With side
         // 1, white took and the black pawn returns at to + 8.
         if(this.undoFlags[this.undoCount] == 3) {
            this.outputBuffer[2] = 1;
            if(this.side == 1) {
               this.outputBuffer[11] = (byte)(this.undoTo[this.undoCount] + 8);
            } else {
               this.outputBuffer[11] = (byte)(this.undoTo[this.undoCount] - 8);
            }

            this.outputBuffer[10] = 1;
            this.outputBuffer[12] = 0;
            this.outputBuffer[13] = this.side;
         }

         // The rook goes from its castled square (tempValue) back to its corner (tempIndex).
         if(this.undoFlags[this.undoCount] == 1) {
            this.outputBuffer[2] = 3;
            this.setCastleRookSquares(this.undoTo[this.undoCount]);
            this.outputBuffer[5] = (byte)this.tempValue;
            this.outputBuffer[6] = (byte)this.tempIndex;
         }

         // The piece on to turns back into a pawn (type 0).
         if(this.undoExtra[this.undoCount] != 0) {
            this.outputBuffer[2] = 1;
            this.outputBuffer[7] = 1;
            this.outputBuffer[8] = this.undoTo[this.undoCount];
            this.outputBuffer[9] = 0;
         }

         if(this.undoCaptured[this.undoCount] >= 0) {
            this.outputBuffer[2] = 1;
            this.outputBuffer[10] = 1;
            this.outputBuffer[11] = this.undoTo[this.undoCount];
            this.outputBuffer[12] = this.undoCaptured[this.undoCount];
            this.outputBuffer[13] = this.side;
         }

         // undoCount goes back up because unmakeMove lowers it itself before reading the entry.
         ++this.undoCount;
         this.unmakeMove();
         this.ply = 0;
         this.moveListEnd = 1;
         this.generateMoves();
         if(this.isSquareAttacked(this.kingSquare[this.side], this.xside)) {
            this.outputBuffer[14] = 7;
            this.outputBuffer[15] = this.kingSquare[this.side];
            this.outputBuffer[16] = this.foundSquare;
         }

         if(!GameCanvas.playerWhite) {
            this.outputBuffer[3] = (byte)(63 - this.outputBuffer[3]);
            this.outputBuffer[4] = (byte)(63 - this.outputBuffer[4]);
            this.outputBuffer[5] = (byte)(63 - this.outputBuffer[5]);
            this.outputBuffer[6] = (byte)(63 - this.outputBuffer[6]);
            this.outputBuffer[8] = (byte)(63 - this.outputBuffer[8]);
            this.outputBuffer[11] = (byte)(63 - this.outputBuffer[11]);
            this.outputBuffer[15] = (byte)(63 - this.outputBuffer[15]);
            this.outputBuffer[16] = (byte)(63 - this.outputBuffer[16]);
         }
      }

      this.tempByte = 17;
   }

   /**
    * Plays forward again a move taken back by takeBackMove, finding it in the root list by
    * matching all four fields of the undo entry.
    */
   private void redoMove() {
      this.tempByte = 17;

      // Clears entries 0 to 16, the command byte included, which is then set to 7.
      while(--this.tempByte >= 0) {
         this.outputBuffer[this.tempByte] = -1;
      }

      if(this.redoCount > 0) {
         --this.redoCount;
         this.loopIndex = this.moveListStart[1];

         // replay the move that was taken back last
         while(--this.loopIndex >= 0) {
            // The taken-back move still sits at undoCount, and all four fields must match a root
            // move.
            if(this.moveFrom[this.loopIndex] != this.undoFrom[this.undoCount] || this.moveTo[this.loopIndex] != this.undoTo[this.undoCount] || this.movePromo[this.loopIndex] != this.undoExtra[this.undoCount] || this.moveFlags[this.loopIndex] != this.undoFlags[this.undoCount]) {
               continue;
            }

            this.makeMove(this.loopIndex, true);
            this.ply = 0;
            this.moveListEnd = 1;
            this.generateMoves();
            break;
         }

         // makeMove rewrote the same entry and raised undoCount, so the count steps back to read
         // it and is restored at the end.
         --this.undoCount;
         this.outputBuffer[0] = 7;
         this.outputBuffer[1] = 1;
         this.outputBuffer[2] = 1;
         this.outputBuffer[3] = this.undoFrom[this.undoCount];
         this.outputBuffer[4] = this.undoTo[this.undoCount];
         if(this.undoFlags[this.undoCount] == 3) {
            // En passant is reported as kind 4. With side 0 after the move, black captured and the
            // white pawn stood at to - 8.
            this.outputBuffer[2] = 4;
            if(this.side == 0) {
               this.outputBuffer[5] = (byte)(this.undoTo[this.undoCount] - 8);
            } else {
               this.outputBuffer[5] = (byte)(this.undoTo[this.undoCount] + 8);
            }
         }

         if(this.undoFlags[this.undoCount] == 1) {
            this.outputBuffer[2] = 3;
            this.setCastleRookSquares(this.undoTo[this.undoCount]);
            this.outputBuffer[5] = (byte)this.tempIndex;
            this.outputBuffer[6] = (byte)this.tempValue;
         }

         if(this.undoExtra[this.undoCount] != 0) {
            this.outputBuffer[2] = 1;
            this.outputBuffer[7] = 1;
            this.outputBuffer[8] = this.outputBuffer[4];
            this.outputBuffer[9] = this.undoExtra[this.undoCount];
         }

         if(this.isSquareAttacked(this.kingSquare[this.side], this.xside)) {
            this.outputBuffer[14] = 7;
            this.outputBuffer[15] = this.kingSquare[this.side];
            this.outputBuffer[16] = this.foundSquare;
         }

         if(!GameCanvas.playerWhite) {
            this.outputBuffer[3] = (byte)(63 - this.outputBuffer[3]);
            this.outputBuffer[4] = (byte)(63 - this.outputBuffer[4]);
            this.outputBuffer[5] = (byte)(63 - this.outputBuffer[5]);
            this.outputBuffer[6] = (byte)(63 - this.outputBuffer[6]);
            this.outputBuffer[8] = (byte)(63 - this.outputBuffer[8]);
            this.outputBuffer[11] = (byte)(63 - this.outputBuffer[11]);
            this.outputBuffer[15] = (byte)(63 - this.outputBuffer[15]);
            this.outputBuffer[16] = (byte)(63 - this.outputBuffer[16]);
         }

         ++this.undoCount;
      }

      this.tempByte = 17;
   }

   /**
    * Restores a saved game for recordIndex in saveSlot. Depth comes from the option (1 gives 2, 2
    * gives 3, otherwise 1), followed by view settings, position, clocks and scores. Returns false
    * when the saved value is -1, after mode and depth have already been set.
    */
   public final boolean loadRecord(int recordIndex) {
      // Every mode resets with mode 0, which clears the undo history and the move bonuses.
      switch(SaveManager.getMode(saveSlot, recordIndex)) {
      case 0:
         this.resetWithMode((byte)0);
         break;
      default:
         this.resetWithMode((byte)0);
         break;
      }

      switch(SaveManager.getOption(saveSlot, recordIndex)) {
      case 1:
         this.searchDepth = 2;
         break;
      case 2:
         this.searchDepth = 3;
         break;
      default:
         this.searchDepth = 1;
         break;
      }

      byte savedValue;
      if((savedValue = SaveManager.getSavedValue(saveSlot, recordIndex)) == -1) {
         return false;
      }

      byte[] fileBuffer = new byte[64];
      DetailStore.loadDetail(savedValue);
      DetailStore.getMainScreenData(fileBuffer);
      GameCanvas.themeIndex = fileBuffer[0];
      GameCanvas.pieceStyle = fileBuffer[1];
      // In these bytes 0 means on, or player white, matching saveRecord.
      if(fileBuffer[2] == 0) {
         GameCanvas.soundEnabled = true;
      } else {
         GameCanvas.soundEnabled = false;
      }

      if(fileBuffer[3] == 0) {
         GameCanvas.vibrationEnabled = true;
      } else {
         GameCanvas.vibrationEnabled = false;
      }

      if(fileBuffer[4] == 0) {
         GameCanvas.playerWhite = true;
      } else {
         GameCanvas.playerWhite = false;
      }

      GameCanvas.selectedMenu = fileBuffer[5];
      GameCanvas.selectedOption = fileBuffer[6];
      DetailStore.getEngineVariables(fileBuffer);
      this.side = fileBuffer[0];
      if(this.side == 0) {
         this.xside = 1;
      } else {
         this.xside = 0;
      }

      this.castleRights = fileBuffer[1];
      this.enPassantSquare = fileBuffer[2];
      this.halfMoveClock = fileBuffer[3];
      this.undoCount = 0;
      this.lastMoveIndex = 0;
      DetailStore.getEngineColors(this.pieceColor);
      DetailStore.getEngineCharacters(this.pieceType);
      byte kingsFound = 0;

      // The king scan stops once both kings are found.
      for(int sq = 0; sq < 64; ++sq) {
         if(this.pieceType[sq] == 5) {
            this.kingSquare[this.pieceColor[sq]] = (byte)sq;
            if(++kingsFound == 2) {
               break;
            }
         }
      }

      DetailStore.getTimeData(fileBuffer);
      this.playerSide = fileBuffer[0];
      // Time data holds the player side at byte 0, then little-endian ints at 1, 5, 9, 13, 17, 21,
      // 25 and 29.
      timeLimit = readInt(fileBuffer, 1);
      timeLeft = readInt(fileBuffer, 5);
      // The saved scores already include their bonuses, and the bonus table was just cleared, so
      // each bonus counts once.
      this.sideScore[0] = readInt(fileBuffer, 9);
      this.sideScore[1] = readInt(fileBuffer, 13);
      setClockBudget((byte)0, readInt(fileBuffer, 17), readInt(fileBuffer, 21));
      setClockBudget((byte)6, readInt(fileBuffer, 25), readInt(fileBuffer, 29));
      DetailStore.setTimeData(fileBuffer, 33);
      return true;
   }

   /**
    * Saves mode, depth, view settings, position, clocks and scores into saveSlot under slot. One
    * 64-byte buffer is reused, and each section is handed to DetailStore before the next
    * overwrites its first bytes.
    */
   public final boolean saveRecord(byte slot) {
      SaveManager.setMode(getGameMode(), getGameLevel());
      SaveManager.setOption(this.searchDepth);
      byte[] fileBuffer;
      (fileBuffer = new byte[64])[0] = GameCanvas.themeIndex;
      fileBuffer[1] = GameCanvas.pieceStyle;
      if(GameCanvas.soundEnabled) {
         fileBuffer[2] = 0;
      } else {
         fileBuffer[2] = 1;
      }

      if(GameCanvas.vibrationEnabled) {
         fileBuffer[3] = 0;
      } else {
         fileBuffer[3] = 1;
      }

      if(GameCanvas.playerWhite) {
         fileBuffer[4] = 0;
      } else {
         fileBuffer[4] = 1;
      }

      fileBuffer[5] = GameCanvas.selectedMenu;
      fileBuffer[6] = GameCanvas.selectedOption;
      DetailStore.setMainScreenData(fileBuffer, 7);
      fileBuffer[0] = this.side;
      fileBuffer[1] = this.castleRights;
      fileBuffer[2] = this.enPassantSquare;
      fileBuffer[3] = this.halfMoveClock;
      DetailStore.setEngineVariables(fileBuffer, 4);
      DetailStore.setEngineColors(this.pieceColor, this.pieceColor.length);
      DetailStore.setEngineCharacters(this.pieceType, this.pieceType.length);
      fileBuffer[0] = this.playerSide;
      writeInt(timeLimit, fileBuffer, 1);
      writeInt(timeLeft, fileBuffer, 5);
      // Totals include move bonuses, so loading them back into sideScore needs no bonus table.
      writeInt(this.scoreForSide((byte)0), fileBuffer, 9);
      writeInt(this.scoreForSide((byte)1), fileBuffer, 13);
      writeInt(getElapsed((byte)0), fileBuffer, 17);
      writeInt(getClockValue((byte)0), fileBuffer, 21);
      writeInt(getElapsed((byte)6), fileBuffer, 25);
      writeInt(getClockValue((byte)6), fileBuffer, 29);
      DetailStore.setTimeData(fileBuffer, 33);
      this.sideScore[0] = 0;
      this.sideScore[1] = 0;
      return SaveManager.saveRecord(saveSlot, slot);
   }

   // little-endian 32-bit value
   private static int readInt(byte[] data, int offset) {
      // For example, bytes 44, 1, 0, 0 give 44 + 1 * 256 = 300.
      return (((data[offset + 3] & 255) << 8 | data[offset + 2] & 255) << 8 | data[offset + 1] & 255) << 8 | data[offset + 0] & 255;
   }

   /**
    * Writes value as four little-endian bytes, the inverse of readInt; 300 becomes 44, 1, 0, 0.
    */
   private static void writeInt(int value, byte[] data, int offset) {
      data[offset + 3] = (byte)(value >> 24 & 255);
      data[offset + 2] = (byte)(value >> 16 & 255);
      data[offset + 1] = (byte)(value >> 8 & 255);
      data[offset + 0] = (byte)(value & 255);
   }

   /**
    * Opens, creating it when absent, the record store named by the fixed prefix followed by
    * recordSlot. A failure is reported by -1 in outputBuffer[1].
    */
   private boolean openRecord() {
      try {
         this.recordStore = RecordStore.openRecordStore("cmdata_bcV1.1" + this.recordSlot, true);
         return true;
      } catch (Exception ex) {
         this.outputBuffer[1] = -1;
         return false;
      }
   }

   private void closeRecord() {
      if(this.recordStore == null) {
         return;
      }

      try {
         this.recordStore.closeRecordStore();
      } catch (Exception ex) {
         this.outputBuffer[1] = -1;
      }
   }

   /**
    * Empties the store whose slot number is in outputBuffer[1]. It is opened and closed first, so
    * an existing, closed store is there to delete, since MIDP refuses to delete an open one. It is
    * then opened and closed again, leaving an empty store. Any failure sets [1] to -1.
    */
   private void deleteRecord() {
      this.recordSlot = this.outputBuffer[1];
      if(this.openRecord()) {
         this.closeRecord();
      }

      try {
         RecordStore.deleteRecordStore("cmdata_bcV1.1" + this.recordSlot);
      } catch (Exception ex) {
         this.outputBuffer[1] = -1;
         ex.printStackTrace();
      }

      this.openRecord();
      this.closeRecord();
   }

   /**
    * Dumps every piece as square and type pairs and sets [0] to 5, which keeps dispatchCommand
    * from padding over the dump.
    */
   private void buildBoardOutput() {
      int idx = 65;

      while(--idx > 0) {
         this.outputBuffer[idx] = -1;
      }

      // white pieces from index 1, black pieces from index 33, as square/type pairs
      this.loopIndex = 1;
      this.tempValue = 33;
      this.tempIndex = 64;

      while(--this.tempIndex >= 0) {
         if(this.pieceColor[this.tempIndex] == 0) {
            this.outputBuffer[this.loopIndex] = (byte)this.tempIndex;
            ++this.loopIndex;
            this.outputBuffer[this.loopIndex] = this.pieceType[this.tempIndex];
            ++this.loopIndex;
         } else if(this.pieceColor[this.tempIndex] == 1) {
            this.outputBuffer[this.tempValue] = (byte)this.tempIndex;
            ++this.tempValue;
            this.outputBuffer[this.tempValue] = this.pieceType[this.tempIndex];
            ++this.tempValue;
         }
      }

      if(!GameCanvas.playerWhite) {
         // Squares sit at odd indices in both halves, since both start at odd offsets (1 and 33).
         // Only those are turned for a black player, and unused -1 slots are left alone.
         for(this.tempIndex = 1; this.tempIndex < 64; this.tempIndex += 2) {
            if(this.outputBuffer[this.tempIndex] != -1) {
               this.outputBuffer[this.tempIndex] = (byte)(63 - this.outputBuffer[this.tempIndex]);
            }
         }
      }

      this.outputBuffer[0] = 5;
   }

   // outputBuffer[0] holds the command; the result is written back into the same buffer
   public final void dispatchCommand() {
      // Codes: 0 engine move, 1 moves from a square, 2 attacked pieces, 3 hint, 5 board dump, 6
      // take back, 7 redo, 12 delete a store, 13 apply the player's move.
      switch(this.outputBuffer[0]) {
      case 0:
         try {
            this.computeBestMove();
         } catch (Exception ex) {
            ex.printStackTrace();
         }
         break;
      case 1:
         this.buildMovesFrom(this.outputBuffer[1]);
         break;
      case 2:
         this.buildThreatenedPieces();
         break;
      case 3:
         this.buildHintMoves();
         break;
      case 5:
         this.buildBoardOutput();
         break;
      case 6:
         this.takeBackMove();
         break;
      case 7:
         this.redoMove();
         break;
      // Codes 9 to 11 return at once, leaving the buffer exactly as given.
      case 9:
         return;
      case 10:
         return;
      case 11:
         return;
      case 12:
         this.deleteRecord();
         break;
      case 13:
         try {
            this.replayMove();
         } catch (Exception ex) {
            ex.printStackTrace();
         }
         break;
      default:
         break;
      }

      // Each builder leaves in tempByte how many entries it used, and everything from there to 64
      // is padded with -1.
      if(this.tempByte < 0) {
         this.tempByte = 0;
      }

      if(this.outputBuffer[0] != 5) {
         while(this.tempByte < 65) {
            this.outputBuffer[this.tempByte] = -1;
            ++this.tempByte;
         }
      }
   }

   /**
    * Package accessors through which the timer task reads and changes the static clock state.
    */
   static byte getClockOwner() {
      return clockOwner;
   }

   static boolean[] getClockStopped() {
      return clockStopped;
   }

   static int[] getRemainingTime() {
      return remainingTimes;
   }

   static int[] getElapsedTimes() {
      return elapsedTimes;
   }

   /**
    * Returns timeLeft as it was before the decrement.
    */
   static int decrementTime() {
      return timeLeft--;
   }

   static int getRemaining() {
      return timeLeft;
   }

   static int setTimeLeft(int left) {
      timeLeft = left;
      return left;
   }
}
