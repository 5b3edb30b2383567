/*
 * Shows a two-face keypad-and-screen panel on a ViewFlipper and links it to DataConService through
 * Messengers. The service pushes byte frames to RemoteHandler, which stores them in strbuf, picks
 * the face from frame byte 4 and invalidates the visible view; that view's onDraw paints a 24 by
 * 14 character grid and lamp bitmaps from the buffer. Touches are mapped back into an 800 by 1280
 * (portrait) or 1280 by 800 (landscape) reference space, hit-tested against fixed key rectangles
 * and sent to the service as six-byte key frames. onCreate must run LoadAllImages before
 * GetDisplayOffsetValues, because scaling a background sets the ratios and margins that every
 * later size, offset and touch mapping reads. Most layout state is static and so outlives a single
 * activity instance within the process, and a timer replays the alarm sound every four seconds
 * while the message flag is set.
 */
package com.jalvora.ihopi.cdudevice;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is both the service client and the owner of the shared drawing state; the two inner
 * views read its frame buffer and static layout fields directly rather than holding their own.
 */
public class DeviceActivity extends Activity {
	/**
	 * Messenger used to reach the service. It is null until onServiceConnected, set back to null
	 * on disconnect, and replaced when the service sends a what 0 message; SendBtnMessage drops
	 * key frames while it is null.
	 */
	private Messenger mRemote;
	/**
	 * Bundle keys for the frame bytes, the frame length and the current face, written in
	 * onSaveInstanceState and read back in onCreate.
	 */
	private final static String FMS_DATA = "FMSDATA";
	private final static String FMS_DATA_COUNT = "FMSDATACOUNT";
	private final static String FMS_DISP_BKGROUND = "FMSDISPBKGROUND";
	private final static String FMS_INTENT_SERVICE = "FMSINTENTSERVICE";
	/**
	 * Bit masks tested against the option byte of each character cell: 1 selects the small font, 2
	 * draws a light grey box behind the glyph, and 4 turns the glyph grey.
	 */
	private final static byte smallsizeflag = 1;
	private final static byte reversedflag = 2;
	private final static byte unusedflag = 4;
	/**
	 * Offsets of the character, colour and option bytes of cell 0 inside a frame; cell k uses the
	 * three bytes starting 3*k further on, so the grid data begins after a five-byte header.
	 */
	private final static int mProtoCharDataPos = 5;
	private final static int mProtoColorPos = 6;
	private final static int mProtoOptionPos = 7;
	/**
	 * Set when instance state is saved and cleared again in onCreate; while it is set, onDestroy
	 * leaves the service bound and the TPX portrait view skips its idle glyph pattern.
	 */
	private static boolean mRotation = false;
	/**
	 * Becomes true on the first what 1 message and is not reset in this class; portrait touches
	 * are forwarded to the service only once it is true.
	 */
	private static boolean mDataReceived = false;

	/**
	 * 1 while the NGX view (flipper child 0) is showing and 2 while the TPX view (child 1) is
	 * showing; saved with the instance state and used to decide whether a frame needs a flip.
	 */
	private static int currentView = 0;

	private static ViewFlipper flipper = null;

	/**
	 * Screen size in pixels, taken in onCreate and used as the target size when scaling
	 * backgrounds.
	 */
	private static int mScreenWidth = 0;
	private static int mScreenHeight = 0;
	/**
	 * mImageScaleRatio is the factor applied to bitmaps, while mPositionScaleRatio converts
	 * reference-layout pixels to screen pixels; both are written by scalePreserveRatio and stay 0
	 * until it runs.
	 */
	private static float mImageScaleRatio = 0.0f;
	private static float mPositionScaleRatio = 0.0f;
	/**
	 * Letterbox offsets of the scaled background on screen; drawing adds them to reference
	 * positions and touch handling subtracts them before dividing by the scale.
	 */
	private static int mLeftMargin = 0;
	private static int mTopMargin = 0;
	private static ViewTPX mTpxView = null;
	private static ViewNGX mNgxView = null;
	/**
	 * Sound pool holding the key click (soundBtnID) and the alarm (soundAlarmID), both loaded in
	 * onCreate.
	 */
	private SoundPool soundPool;
	private int soundAlarmID;
	private int soundBtnID;
	/**
	 * Set by the load listener after any sample finishes loading; clicks and alarms play only once
	 * it is true.
	 */
	boolean loaded = false;

	// Landscape Mode Variables
	private static final int mLandDispXLT = 110;
	/**
	 * Corners of the text area in the landscape reference layout; the x span is split into 24
	 * columns and the y span sets the font height in GetDisplayOffsetValues.
	 */
	private static final int mLandDispYLT = 50;
	private static final int mLandDispXRB = 1165;
	private static final int mLandDispYRB = 778;
	/**
	 * Landscape grid metrics in screen pixels, derived in GetDisplayOffsetValues from the corners
	 * and the current scale; they stay 0 until that runs.
	 */
	private static float mLandColumnOffset = 0.0f;
	private static int mLandNFontSize = 0;
	private static int mLandSFontSize = 0;
	private static float mLandColumnStartOffset = 0.0f;
	private static float mLandRowStartOffset = 0.0f;
	private static float mLandRowOffset = 0.0f;

	// Portrait Mode Variables
	private static final int mNgxDispXLT = 132;
	/**
	 * Left, top and right edges of the NGX text area in the portrait reference layout; the x span
	 * is split into 24 columns.
	 */
	private static final int mNgxDispYLT = 109;
	private static final int mNgxDispXRB = 676;
	/**
	 * NGX portrait grid metrics in screen pixels, filled by GetDisplayOffsetValues when the
	 * activity starts in portrait.
	 */
	private static float mNgxColumnOffset = 0.0f;
	private static int mNgxNFontSize = 0;
	private static int mNgxSFontSize = 0;
	private static float mNgxColumnStartOffset = 0.0f;
	private static float mNgxRowStartOffset = 0.0f;
	private static float mNgxRowOffset = 0.0f;

	// TPX Mode Variables
	private static final int mTpxDispXLT = 140;
	/**
	 * Left, top and right edges of the TPX text area in the portrait reference layout, used like
	 * the NGX values.
	 */
	private static final int mTpxDispYLT = 122;
	private static final int mTpxDispXRB = 668;
	/**
	 * TPX portrait grid metrics in screen pixels, filled by GetDisplayOffsetValues alongside the
	 * NGX ones.
	 */
	private static float mTpxColumnOffset = 0.0f;
	private static int mTpxNFontSize = 0;
	private static int mTpxSFontSize = 0;
	private static float mTpxColumnStartOffset = 0.0f;
	private static float mTpxRowStartOffset = 0.0f;
	private static float mTpxRowOffset = 0.0f;

	// Message alarm timer
	Timer mTimer;

	/**
	 * Outgoing key frame reused for every touch: bytes 0 to 3 carry a fixed header, byte 4 names
	 * the face (2 for NGX, 4 for TPX) and byte 5 holds the key code.
	 */
	byte[] sendData = new byte[6];
	/**
	 * Latest frame from the service, replaced wholesale by each what 1 message or by the saved
	 * copy in onCreate; the draw code reads cell bytes up to index 1012 and lamp flags at 1015 to
	 * 1019.
	 */
	byte[] strbuf = new byte[1500];
	/**
	 * Length reported with the frame; only whether it is non-zero matters here, since the views
	 * draw the grid and lamps only when it is.
	 */
	int strlen = 0;
	/**
	 * Orientation captured in onCreate; every draw, touch, load and layout method branches on it,
	 * treating anything other than portrait as landscape.
	 */
	private static int display_mode;

	/**
	 * Second flipper child, selected when a frame's byte 4 is 4. Touches map to key codes and are
	 * sent with face byte 4; drawing uses the TPX background and lamps in portrait and the shared
	 * landscape layout otherwise.
	 */
	class ViewTPX extends View {
		byte[] testMessage = new byte[6];
		short msgoffset = 0;
		final byte[] cdu737arr = { 0x22, 0x1e, 0x22, 0x2a, 0x2b, 0x3c };
		final byte[] cdu777arr = { 0x22, 0x22, 0x22, 0x2a, 0x2b, 0x3c };
		final byte[] lightsarr = { 0x33, 0x30, 0x2e, 0x2f, 0x3b, 0x3a };

		public ViewTPX(Context context) {
			super(context);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float eventX = event.getX();
			float eventY = event.getY();
			// Both orientations first undo the letterbox and scale so hit tests use reference
			// coordinates. With ratio 1.35 and top margin 96, a raw touch at (50, 400) becomes
			// about (37, 225), which lands in the left address column, second row, giving key 2.
			if (display_mode == Configuration.ORIENTATION_PORTRAIT) {
				eventX = ((eventX - mLeftMargin) / mPositionScaleRatio);
				eventY = ((eventY - mTopMargin) / mPositionScaleRatio);

				// Only the initial press is handled; moves and releases fall through the switch
				// and still return true.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					// Header bytes of the key frame, rewritten on every press because sendData is
					// shared between both views.
					sendData[0] = 1;
					sendData[1] = 1;
					sendData[2] = 0;
					sendData[3] = 2;
					sendData[4] = 4;
					byte pushkey = 0;

					// Two columns of six address keys: the left column gives keys 1 to 6 and the
					// right column adds 6 to give 7 to 12. Any break in this chain leaves the
					// switch, so no click plays and nothing is sent.
					if (eventY < 538) { // address area

						byte amp = 0;
						if (eventX > 726 && eventX < 800) {
							amp = 6;
						} else if (eventX > 0 && eventX < 70) {
							amp = 0;
						} else {
							break;
						}

						if (eventY >= 145 && eventY <= 215) {
							pushkey = (byte) (1 + amp);
						} else if (eventY >= 217 && eventY <= 278) {
							pushkey = (byte) (2 + amp);
						} else if (eventY >= 280 && eventY <= 345) {
							pushkey = (byte) (3 + amp);
						} else if (eventY >= 346 && eventY <= 410) {
							pushkey = (byte) (4 + amp);
						} else if (eventY >= 412 && eventY <= 478) {
							pushkey = (byte) (5 + amp);
						} else if (eventY >= 480 && eventY <= 544) {
							pushkey = (byte) (6 + amp);
						} else
							break;
					} else if (eventY > 634 && eventY < 704) {

						// First full row of keys, 13 to 17 from left to right; gaps between the x
						// ranges send nothing.
						if (eventX > 74 && eventX < 170) {
							pushkey = 13;
						} else if (eventX > 172 && eventX < 273) {
							pushkey = 14;
						} else if (eventX > 274 && eventX < 376) {
							pushkey = 15;
						} else if (eventX > 377 && eventX < 479) {
							pushkey = 16;
						} else if (eventX > 480 && eventX < 578) {
							pushkey = 17;
						} else
							break;
					} else if (eventY > 705 && eventY < 785) {
						// Second row, keys 18 to 23; the sixth key sits further right after a
						// wider gap.
						if (eventX > 74 && eventX < 170) {
							pushkey = 18;
						} else if (eventX > 172 && eventX < 273) {
							pushkey = 19;
						} else if (eventX > 274 && eventX < 376) {
							pushkey = 20;
						} else if (eventX > 377 && eventX < 479) {
							pushkey = 21;
						} else if (eventX > 480 && eventX < 578) {
							pushkey = 22;
						} else if (eventX > 615 && eventX < 712) {
							pushkey = 23;
						} else
							break;
					} else if (eventY > 796 && eventY < 950) {
						// Band with a 2 by 2 block on the left and two rows of five keys on the
						// right. In the left block the lower half adds 2, giving 24 and 25 on top
						// and 26 and 27 below; on the right, 40 to 44 lie above y 872 and 45 to 49
						// below.
						byte amp = 0;

						if (eventX > 74 && eventX < 273) {
							if (eventY > 866) {
								amp = 2;
							}
							if (eventX < 170) {
								pushkey = (byte) (24 + amp);
							} else {
								pushkey = (byte) (25 + amp);
							}

						} else {
							if (eventY < 872) {
								amp = 0;
							} else {
								amp = 5;
							}

							if (eventX > 322 && eventX < 398) {
								pushkey = (byte) (40 + amp);
							} else if (eventX > 400 && eventX < 480) {
								pushkey = (byte) (41 + amp);
							} else if (eventX > 481 && eventX < 560) {
								pushkey = (byte) (42 + amp);
							} else if (eventX > 561 && eventX < 641) {
								pushkey = (byte) (43 + amp);
							} else if (eventX > 642 && eventX < 720) {
								pushkey = (byte) (44 + amp);
							} else
								break;
						}

					} else if (eventY > 953 && eventY < 1275) {
						// Four rows of keys. amp steps by 3 per row for the three-key left block
						// (28 to 39) and is remapped to a step of 5 for the five-key right block
						// (50 to 69). For example, y 1050 and x 420 set amp 3, which becomes 5,
						// and produce key 56.
						byte amp = 0;
						if (eventY > 953 && eventY < 1028) {
							amp = 0;
						} else if (eventY > 1029 && eventY < 1108) {
							amp = 3;
						} else if (eventY > 1109 && eventY < 1188) {
							amp = 6;
						} else if (eventY > 1189 && eventY < 1275) {
							amp = 9;
						} else
							break;

						if (eventX >= 67 && eventX <= 304) {
							if (eventX >= 67 && eventX <= 143) {
								pushkey = (byte) (28 + amp);
							} else if (eventX >= 145 && eventX <= 225) {
								pushkey = (byte) (29 + amp);
							} else if (eventX >= 226 && eventX <= 304) {
								pushkey = (byte) (30 + amp);
							} else
								break;
						} else if (eventX > 322 && eventX < 720) {
							if (amp == 3) {
								amp = 5;
							} else if (amp == 6) {
								amp = 10;
							} else if (amp == 9) {
								amp = 15;
							}

							if (eventX >= 322 && eventX <= 398) {
								pushkey = (byte) (50 + amp);
							} else if (eventX >= 400 && eventX <= 480) {
								pushkey = (byte) (51 + amp);
							} else if (eventX >= 481 && eventX <= 560) {
								pushkey = (byte) (52 + amp);
							} else if (eventX >= 561 && eventX <= 641) {
								pushkey = (byte) (53 + amp);
							} else if (eventX >= 642 && eventX <= 720) {
								pushkey = (byte) (54 + amp);
							} else
								break;
						} else
							break;
					} else
						break;

					// Make a sound
					AudioManager audioManager = (AudioManager) DeviceActivity.this
							.getSystemService(Context.AUDIO_SERVICE);
					// The current music stream volume is passed as both channel volumes; no click
					// plays until the samples have loaded.
					float volume = audioManager
							.getStreamVolume(AudioManager.STREAM_MUSIC);
					if (loaded)
						soundPool.play(soundBtnID, volume, volume, 1, 0, 1.0f);

					// Send a Message
					sendData[5] = pushkey;

					// The click plays for every recognised key, but portrait keys reach the
					// service only after a frame has arrived.
					if (mDataReceived) {
						SendBtnMessage(sendData);
					}

				}
				}
			} else {
				// Landscape shows only the two address columns, and key codes follow the same 1 to
				// 6 and 7 to 12 scheme as portrait.
				eventX = ((eventX - mLeftMargin) / mPositionScaleRatio);
				eventY = ((eventY - mTopMargin) / mPositionScaleRatio);
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					byte pushkey = 0;
					sendData[0] = 1;
					sendData[1] = 1;
					sendData[2] = 0;
					sendData[3] = 2;
					sendData[4] = 4;
					byte amp = 0;

					// The right column starts at reference x 1173, far across the 1280-wide
					// landscape layout, and adds 6 to the key code.
					if (eventX > 14 && eventX <= 92) {
						amp = 0;
					} else if (eventX > 1173 && eventX <= 1250) {
						amp = 6;
					} else {
						break;
					}

					if (eventY >= 136 && eventY <= 194) {
						pushkey = (byte) (1 + amp);
					}

					else if (eventY > 239 && eventY <= 299) {
						pushkey = (byte) (2 + amp);
					}

					else if (eventY > 343 && eventY <= 403) {
						pushkey = (byte) (3 + amp);
					}

					else if (eventY > 447 && eventY <= 507) {
						pushkey = (byte) (4 + amp);
					}

					else if (eventY > 554 && eventY <= 611) {
						pushkey = (byte) (5 + amp);
					}

					else if (eventY > 654 && eventY <= 716) {
						pushkey = (byte) (6 + amp);
					}

					else {
						break;
					}

					AudioManager audioManager = (AudioManager) DeviceActivity.this
							.getSystemService(Context.AUDIO_SERVICE);
					float volume = audioManager
							.getStreamVolume(AudioManager.STREAM_MUSIC);
					if (loaded)
						soundPool.play(soundBtnID, volume, volume, 1, 0, 1.0f);

					// On this path pushkey is at least 1, so every hit key is sent, whether or not
					// a frame has arrived yet.
					if (pushkey != 0x00) {
						sendData[5] = pushkey;
						SendBtnMessage(sendData);
					}

				}
				}

			}
			// Returning true keeps this view receiving the rest of each gesture.
			return true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			// paint ends up white and anti-aliased for text; reversePaint ends up light grey and
			// is used only for reversed cells.
			Paint paint = new Paint();
			paint.setColor(Color.BLACK);
			paint.setStyle(Style.FILL);
			paint.setColor(Color.WHITE);
			paint.setAntiAlias(true);
			Paint reversePaint = new Paint();
			reversePaint.setColor(Color.argb(180, 0, 0, 0));
			reversePaint.setColor(Color.LTGRAY);
			reversePaint.setStyle(Style.FILL);

			// The typeface is created from the asset file on each draw and used for all grid text.
			Typeface dedfont = Typeface.createFromAsset(getAssets(), "7.otf");
			paint.setTypeface(dedfont);

			if (display_mode == Configuration.ORIENTATION_PORTRAIT) {
				// The background is drawn first so lamps and text land on top; the letterbox
				// margins are already built into the bitmap, so it is drawn at the origin.
				canvas.drawBitmap(bm_tx_bkground, 0, 0, paint);
				// Before any data arrives, and when not recreated after a state save, a 25 by 14
				// grid of test glyphs is drawn. The font switches to small after each even row
				// above 0, so rows 3, 5, 7 and so on, counting from 0, come out small.
				if (mDataReceived == false && mRotation == false) {
					paint.setColor(Color.WHITE);
					paint.setTextSize(mTpxNFontSize);
					float tmpRowoffset = 0;
					float tmpColumnOffset = 0;
					for (int j = 0; j < 14; j++) {
						for (int i = 0; i < 25; i++) {
							canvas.drawText("A", mTpxColumnStartOffset
									+ tmpColumnOffset, mTpxRowStartOffset
									+ tmpRowoffset, paint);
							tmpColumnOffset += mTpxColumnOffset;
						}
						if (j != 0 && j % 2 == 0)
							paint.setTextSize(mTpxSFontSize);
						else
							paint.setTextSize(mTpxNFontSize);
						tmpColumnOffset = 0.0f;
						tmpRowoffset += mTpxRowOffset;
					}
				}

				// The whole buffer is decoded once so characters can be taken by index in the loop
				// below.
				String btstring = new String(strbuf);
				float columnoffset = mTpxColumnStartOffset;
				float rowoffset = mTpxRowStartOffset;
				int curFontsize = 0;

				// Lamp flags sit just past the character grid: 1015 exec, 1016 display, 1018
				// message and 1019 offset for this face. Each lamp bitmap is placed at a reference
				// position scaled and shifted like the background, and bMessageOn is rebuilt on
				// each draw for the alarm timer to read.
				if (strlen != 0) {
					bMessageOn = false;
					if (strbuf[1015] == 1) {
						canvas.drawBitmap(bm_tx_exec_on, 609
								* mPositionScaleRatio + mLeftMargin, 694
								* mPositionScaleRatio + mTopMargin, paint);
					}
					if (strbuf[1016] == 1) {
						canvas.drawBitmap(bm_tx_disp_on, 25
								* mPositionScaleRatio + mLeftMargin, 887
								* mPositionScaleRatio + mTopMargin, paint);
					}
					if (strbuf[1018] == 1) {
						canvas.drawBitmap(bm_tx_msg_on, 742
								* mPositionScaleRatio + mLeftMargin, 883
								* mPositionScaleRatio + mTopMargin, paint);
						bMessageOn = true;
					}
					if (strbuf[1019] == 1) {
						canvas.drawBitmap(bm_tx_ofst_on, 741
								* mPositionScaleRatio + mLeftMargin, 980
								* mPositionScaleRatio + mTopMargin, paint);
					}
				}

				if (strlen != 0) {
					// Walks 1008 bytes as 336 three-byte cells in column-major order. Every third
					// byte moves one row down, and every 42 bytes (14 cells) resets to the top row
					// and moves one column right, giving 24 columns of 14 rows. For example, i 45
					// is cell 15, drawn in column 1, row 1.
					for (int i = 0; i < 1008; i++) {
						if ((i != 0) && ((i % 42) == 0)) {
							rowoffset = mTpxRowStartOffset;
							columnoffset = columnoffset + mTpxColumnOffset;
						} else if ((i != 0) && ((i % 3) == 0))
							rowoffset = rowoffset + mTpxRowOffset;

						// Bytes that are not at the start of a cell only advance the position and
						// are skipped for drawing.
						if ((i % 3) != 0)
							continue;

						// Colour codes 0 to 5 select a fixed colour; any other value keeps the
						// colour left by the previous cell.
						switch (strbuf[i + mProtoColorPos]) {
						case 0:
							paint.setColor(Color.WHITE);
							break;
						case 1:
							paint.setColor(Color.CYAN);
							break;
						case 2:
							paint.setColor(Color.GREEN);
							break;
						case 3:
							paint.setColor(Color.MAGENTA);
							break;
						case 4:
							paint.setColor(Color.argb(255, 255, 191, 0));
							break;
						case 5:
							paint.setColor(Color.RED);
							break;
						}

						// The chosen font size is also remembered because the reversed box height
						// below is derived from it.
						if ((strbuf[i + mProtoOptionPos] & smallsizeflag) == smallsizeflag) {
							paint.setTextSize(mTpxSFontSize);
							curFontsize = mTpxSFontSize;
						} else {
							paint.setTextSize(mTpxNFontSize);
							curFontsize = mTpxNFontSize;
						}

						if ((strbuf[i + mProtoOptionPos] & reversedflag) == reversedflag) {
							// The box runs from 2 px left of the glyph to the start of the next
							// column, and from one font height above the baseline to 5 px below
							// it.
							Rect dRect = new Rect((int) columnoffset - 2,
									(int) rowoffset - curFontsize + 5,
									(int) (columnoffset + mTpxColumnOffset),
									(int) rowoffset + 5);
							canvas.drawRect(dRect, reversePaint);
						}

						// The grey flag is applied after the colour switch, so it overrides any
						// colour code.
						if ((strbuf[i + mProtoOptionPos] & unusedflag) == unusedflag) {
							paint.setColor(Color.GRAY);
						}

						// Four byte values are replaced by fixed character codes before drawing;
						// every other byte is taken from the decoded string at the same index.
						char convchar = 0;
						byte temp = strbuf[i + mProtoCharDataPos];
						if ((temp & 0xFF) == 234) {
							convchar = 38;
						} else if ((temp & 0xFF) == 176) {
							convchar = 39;
						} else if ((temp & 0xFF) == 161) {
							convchar = 42;
						} else if ((temp & 0xFF) == 162) {
							convchar = 43;
						} else {
							convchar = btstring
									.charAt(i + mProtoCharDataPos);
						}

						String c = convchar + "";
						canvas.drawText(c, columnoffset, rowoffset, paint);

					}
				}
			} else {
				// Landscape uses the shared landscape background and grid metrics. It draws no
				// lamp bitmaps, only tracks the message flag, and shows nothing but the background
				// until a frame exists.
				canvas.drawBitmap(bm_bkground_land, 0, 0, paint);
				if (strlen != 0) { // data exists, start to parse

					bMessageOn = false;
					if (strbuf[1018] == 1) {
						bMessageOn = true;
					}

					String btstring = new String(strbuf);
					float columnoffset = mLandColumnStartOffset;
					float rowoffset = mLandRowStartOffset;
					int curFontsize = 0;

					if (strlen != 0) {
						for (int i = 0; i < 1008; i++) {
							if ((i != 0) && ((i % 42) == 0)) {
								rowoffset = mLandRowStartOffset;
								columnoffset = columnoffset + mLandColumnOffset;
							} else if ((i != 0) && ((i % 3) == 0))
								rowoffset = rowoffset + mLandRowOffset;

							if ((i % 3) != 0)
								continue;

							switch (strbuf[i + mProtoColorPos]) {
							case 0:
								paint.setColor(Color.WHITE);
								break;
							case 1:
								paint.setColor(Color.CYAN);
								break;
							case 2:
								paint.setColor(Color.GREEN);
								break;
							case 3:
								paint.setColor(Color.MAGENTA);
								break;
							case 4:
								paint.setColor(Color.argb(255, 255, 191, 0));
								break;
							case 5:
								paint.setColor(Color.RED);
								break;
							}

							if ((strbuf[i + mProtoOptionPos] & smallsizeflag) == smallsizeflag) {
								paint.setTextSize(mLandSFontSize);
								curFontsize = mLandSFontSize;
							} else {
								paint.setTextSize(mLandNFontSize);
								curFontsize = mLandNFontSize;
							}

							if ((strbuf[i + mProtoOptionPos] & reversedflag) == reversedflag) {
								Rect dRect = new Rect((int) columnoffset - 2,
										(int) rowoffset - curFontsize + 5,
										(int) (columnoffset + mLandColumnOffset),
										(int) rowoffset + 5);
								canvas.drawRect(dRect, reversePaint);
							}

							if ((strbuf[i + mProtoOptionPos] & unusedflag) == unusedflag) {
								paint.setColor(Color.GRAY);
							}

							char convchar = 0;
							byte temp = strbuf[i + mProtoCharDataPos];
							if ((temp & 0xFF) == 234) {
								convchar = 38;
							} else if ((temp & 0xFF) == 176) {
								convchar = 39;
							} else if ((temp & 0xFF) == 161) {
								convchar = 42;
							} else if ((temp & 0xFF) == 162) {
								convchar = 43;
							} else {
								convchar = btstring
										.charAt(i + mProtoCharDataPos);
							}

							String c = convchar + "";
							canvas.drawText(c, columnoffset, rowoffset, paint);

						}

					}

				}
			}
		}
	}

	/**
	 * First flipper child, selected when a frame's byte 4 is 2. Touch handling mirrors ViewTPX
	 * with its own key rectangles and face byte 2; drawing adds a fail lamp and shows a banner
	 * screen when no frame has been received.
	 */
	class ViewNGX extends View {
		byte[] testMessage = new byte[6];
		short msgoffset = 0;
		final byte[] cdu737arr = { 0x22, 0x1e, 0x22, 0x2a, 0x2b, 0x3c };
		final byte[] cdu777arr = { 0x22, 0x22, 0x22, 0x2a, 0x2b, 0x3c };
		final byte[] lightsarr = { 0x33, 0x30, 0x2e, 0x2f, 0x3b, 0x3a };

		public ViewNGX(Context context) {
			super(context);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float eventX = event.getX();
			float eventY = event.getY();

			if (display_mode == Configuration.ORIENTATION_PORTRAIT) {
				eventX = ((eventX - mLeftMargin) / mPositionScaleRatio);
				eventY = ((eventY - mTopMargin) / mPositionScaleRatio);

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					sendData[0] = 1;
					sendData[1] = 1;
					sendData[2] = 0;
					sendData[3] = 2;
					// Face byte 2 tells the service the key came from this view.
					sendData[4] = 2;
					byte pushkey = 0;

					// Address columns end at y 518 on this face; the left column gives keys 1 to 6
					// and the right column 7 to 12.
					if (eventY < 518) { // address area

						byte amp = 0;
						if (eventX > 713 && eventX < 800) {
							amp = 6;
						} else if (eventX > 10 && eventX < 80) {
							amp = 0;
						} else {
							break;
						}

						if (eventY >= 139 && eventY <= 200) {
							pushkey = (byte) (1 + amp);
						} else if (eventY >= 202 && eventY <= 267) {
							pushkey = (byte) (2 + amp);
						} else if (eventY >= 268 && eventY <= 330) {
							pushkey = (byte) (3 + amp);
						} else if (eventY >= 331 && eventY <= 393) {
							pushkey = (byte) (4 + amp);
						} else if (eventY >= 394 && eventY <= 457) {
							pushkey = (byte) (5 + amp);
						} else if (eventY >= 458 && eventY <= 518) {
							pushkey = (byte) (6 + amp);
						} else
							break;
					} else if (eventY > 622 && eventY < 692) {

						// Key rows 13 to 17 and 18 to 23 use this face's own x ranges.
						if (eventX > 94 && eventX < 185) {
							pushkey = 13;
						} else if (eventX > 196 && eventX < 278) {
							pushkey = 14;
						} else if (eventX > 293 && eventX < 382) {
							pushkey = 15;
						} else if (eventX > 395 && eventX < 480) {
							pushkey = 16;
						} else if (eventX > 494 && eventX < 582) {
							pushkey = 17;
						} else
							break;
					} else if (eventY > 693 && eventY < 773) {
						if (eventX > 94 && eventX < 185) {
							pushkey = 18;
						} else if (eventX > 196 && eventX < 278) {
							pushkey = 19;
						} else if (eventX > 293 && eventX < 382) {
							pushkey = 20;
						} else if (eventX > 395 && eventX < 480) {
							pushkey = 21;
						} else if (eventX > 494 && eventX < 582) {
							pushkey = 22;
						} else if (eventX > 608 && eventX < 689) {
							pushkey = 23;
						} else
							break;
					} else if (eventY > 774 && eventY < 935) {
						byte amp = 0;

						// Left 2 by 2 block: keys 24 and 25 above y 849 and 26 and 27 below it,
						// split at x 195.
						if (eventX > 85 && eventX < 311) {
							if (eventY > 849) {
								amp = 2;
							}
							if (eventX < 195) {
								pushkey = (byte) (24 + amp);
							} else {
								pushkey = (byte) (25 + amp);
							}

						} else {
							// Right rows: 40 to 44 between y 780 and 852, and 45 to 49 between 852
							// and 935; y values outside those spans, including exactly 852, break
							// out without a key.
							if (eventY > 780 && eventY < 852) {
								amp = 0;
							} else if (eventY > 852 && eventY < 935) {
								amp = 5;
							} else
								break;

							if (eventX > 327 && eventX < 404) {
								pushkey = (byte) (40 + amp);
							} else if (eventX > 405 && eventX < 479) {
								pushkey = (byte) (41 + amp);
							} else if (eventX > 480 && eventX < 557) {
								pushkey = (byte) (42 + amp);
							} else if (eventX > 558 && eventX < 636) {
								pushkey = (byte) (43 + amp);
							} else if (eventX > 637 && eventX < 708) {
								pushkey = (byte) (44 + amp);
							} else
								break;
						}

					} else if (eventY > 927 && eventY < 1232) {
						// Four key rows as on ViewTPX: 28 to 39 in the left block and 50 to 69 in
						// the right block. A touch between y 927 and 935 is taken by the band
						// above because that band is tested first.
						byte amp = 0;
						if (eventY > 904 && eventY < 1004) {
							amp = 0;
						} else if (eventY > 1011 && eventY < 1082) {
							amp = 3;
						} else if (eventY > 1086 && eventY < 1160) {
							amp = 6;
						} else if (eventY > 1167 && eventY < 1238) {
							amp = 9;
						} else
							break;

						if (eventX >= 85 && eventX <= 310) {
							if (eventX >= 85 && eventX <= 158) {
								pushkey = (byte) (28 + amp);
							} else if (eventX >= 159 && eventX <= 236) {
								pushkey = (byte) (29 + amp);
							} else if (eventX >= 237 && eventX <= 310) {
								pushkey = (byte) (30 + amp);
							} else
								break;
						} else if (eventX > 327 && eventX < 708) {
							if (amp == 3) {
								amp = 5;
							} else if (amp == 6) {
								amp = 10;
							} else if (amp == 9) {
								amp = 15;
							}

							if (eventX >= 327 && eventX <= 404) {
								pushkey = (byte) (50 + amp);
							} else if (eventX >= 405 && eventX <= 479) {
								pushkey = (byte) (51 + amp);
							} else if (eventX >= 480 && eventX <= 557) {
								pushkey = (byte) (52 + amp);
							} else if (eventX >= 558 && eventX <= 636) {
								pushkey = (byte) (53 + amp);
							} else if (eventX >= 637 && eventX <= 708) {
								pushkey = (byte) (54 + amp);
							} else
								break;
						} else
							break;
					} else
						break;

					// Make a sound
					AudioManager audioManager = (AudioManager) DeviceActivity.this
							.getSystemService(Context.AUDIO_SERVICE);
					float volume = audioManager
							.getStreamVolume(AudioManager.STREAM_MUSIC);
					if (loaded)
						soundPool.play(soundBtnID, volume, volume, 1, 0, 1.0f);

					// Send a Message
					sendData[5] = pushkey;

					// As on the TPX face, portrait keys are sent only after a frame has arrived.
					if (mDataReceived) {
						SendBtnMessage(sendData);
					}

				}
				}
			} else {
				eventX = ((eventX - mLeftMargin) / mPositionScaleRatio);
				eventY = ((eventY - mTopMargin) / mPositionScaleRatio);
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					byte pushkey = 0;
					sendData[0] = 1;
					sendData[1] = 1;
					sendData[2] = 0;
					sendData[3] = 2;
					sendData[4] = 2;
					byte amp = 0;

					if (eventX > 14 && eventX <= 92) {
						amp = 0;
					} else if (eventX > 1173 && eventX <= 1250) {
						amp = 6;
					} else {
						break;
					}

					if (eventY >= 136 && eventY <= 194) {
						pushkey = (byte) (1 + amp);
					}

					else if (eventY > 239 && eventY <= 299) {
						pushkey = (byte) (2 + amp);
					}

					else if (eventY > 343 && eventY <= 403) {
						pushkey = (byte) (3 + amp);
					}

					else if (eventY > 447 && eventY <= 507) {
						pushkey = (byte) (4 + amp);
					}

					else if (eventY > 554 && eventY <= 611) {
						pushkey = (byte) (5 + amp);
					}

					else if (eventY > 654 && eventY <= 716) {
						pushkey = (byte) (6 + amp);
					}

					else {
						break;
					}

					AudioManager audioManager = (AudioManager) DeviceActivity.this
							.getSystemService(Context.AUDIO_SERVICE);
					float volume = audioManager
							.getStreamVolume(AudioManager.STREAM_MUSIC);
					if (loaded)
						soundPool.play(soundBtnID, volume, volume, 1, 0, 1.0f);

					if (pushkey != 0x00) {
						sendData[5] = pushkey;
						SendBtnMessage(sendData);
					}

				}
				}

			}
			return true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			Paint paint = new Paint();
			paint.setColor(Color.BLACK);
			paint.setStyle(Style.FILL);
			paint.setColor(Color.WHITE);
			paint.setAntiAlias(true);
			Paint reversePaint = new Paint();
			reversePaint.setColor(Color.argb(180, 0, 0, 0));
			reversePaint.setColor(Color.LTGRAY);
			reversePaint.setStyle(Style.FILL);

			Typeface dedfont = Typeface.createFromAsset(getAssets(), "7.otf");
			paint.setTypeface(dedfont);

			if (display_mode == Configuration.ORIENTATION_PORTRAIT) {
				// The NGX portrait background is drawn at the origin, with the letterbox already
				// built in.
				canvas.drawBitmap(bm_bkground, 0, 0, paint);
				int curFontsize = 0;

				if (mDataReceived == false && mRotation == false) {
					paint.setColor(Color.WHITE);
					paint.setTextSize(mNgxNFontSize);
				}

				String btstring = new String(strbuf);
				float columnoffset = mNgxColumnStartOffset;
				float rowoffset = mNgxRowStartOffset;

				// Lamp flags for this face: 1015 exec, 1016 call, 1017 fail, 1018 message and 1019
				// offset, each placed at a scaled reference position.
				if (strlen != 0) { // data exists, start to parse
					bMessageOn = false;
					if (strbuf[1015] == 1) {
						canvas.drawBitmap(bm_exec_on, 608
								* mPositionScaleRatio + mLeftMargin, 689
								* mPositionScaleRatio + mTopMargin, paint);
					}
					if (strbuf[1016] == 1) {
						canvas.drawBitmap(bm_call_on, 47
								* mPositionScaleRatio + mLeftMargin, 871
								* mPositionScaleRatio + mTopMargin, paint);
					}
					if (strbuf[1017] == 1) {
						canvas.drawBitmap(bm_fail_on, 45
								* mPositionScaleRatio + mLeftMargin, 978
								* mPositionScaleRatio + mTopMargin, paint);
					}
					if (strbuf[1018] == 1) {
						canvas.drawBitmap(bm_msg_on, 732
								* mPositionScaleRatio + mLeftMargin, 871
								* mPositionScaleRatio + mTopMargin, paint);
						bMessageOn = true;
					}
					if (strbuf[1019] == 1) {
						canvas.drawBitmap(bm_ofst_on, 730
								* mPositionScaleRatio + mLeftMargin, 971
								* mPositionScaleRatio + mTopMargin, paint);
					}

				} else {
					// With no frame yet, a four-line banner is drawn on grid rows 2, 4, 11 and 12,
					// with the last two lines in the small font.
					paint.setTextSize(mNgxNFontSize);
					canvas.drawText("    PMDG CDU DEVICE 1.1",
							mNgxColumnStartOffset, mNgxRowStartOffset
									+ (mNgxRowOffset * 2), paint);
					canvas.drawText("     for 737NGX / 777x",
							mNgxColumnStartOffset, mNgxRowStartOffset
									+ (mNgxRowOffset * 4), paint);
					paint.setTextSize(mNgxSFontSize);
					canvas.drawText("    works with cdu server 1.1",
							mNgxColumnStartOffset, mNgxRowStartOffset
									+ (mNgxRowOffset * 11), paint);
					canvas.drawText("    visit app-info.example/1",
							mNgxColumnStartOffset, mNgxRowStartOffset
									+ (mNgxRowOffset * 12), paint);
				}

				// Same column-major 24 by 14 cell walk and attribute handling as ViewTPX, using
				// the NGX metrics.
				if (strlen != 0) {
					for (int i = 0; i < 1008; i++) {
						if ((i != 0) && ((i % 42) == 0)) {
							rowoffset = mNgxRowStartOffset;
							columnoffset = columnoffset + mNgxColumnOffset;
						} else if ((i != 0) && ((i % 3) == 0))
							rowoffset = rowoffset + mNgxRowOffset;

						if ((i % 3) != 0)
							continue;

						switch (strbuf[i + mProtoColorPos]) {
						case 0:
							paint.setColor(Color.WHITE);
							break;
						case 1:
							paint.setColor(Color.CYAN);
							break;
						case 2:
							paint.setColor(Color.GREEN);
							break;
						case 3:
							paint.setColor(Color.MAGENTA);
							break;
						case 4:
							paint.setColor(Color.argb(255, 255, 191, 0));
							break;
						case 5:
							paint.setColor(Color.RED);
							break;
						}

						if ((strbuf[i + mProtoOptionPos] & smallsizeflag) == smallsizeflag) {
							paint.setTextSize(mNgxSFontSize);
							curFontsize = mNgxSFontSize;
						} else {
							paint.setTextSize(mNgxNFontSize);
							curFontsize = mNgxNFontSize;
						}

						if ((strbuf[i + mProtoOptionPos] & reversedflag) == reversedflag) {
							Rect dRect = new Rect((int) columnoffset - 2,
									(int) rowoffset - curFontsize + 5,
									(int) (columnoffset + mNgxColumnOffset),
									(int) rowoffset + 5);
							canvas.drawRect(dRect, reversePaint);
						}

						if ((strbuf[i + mProtoOptionPos] & unusedflag) == unusedflag) {
							paint.setColor(Color.GRAY);
						}

						char convchar = 0;
						byte temp = strbuf[i + mProtoCharDataPos];
						if ((temp & 0xFF) == 234) {
							convchar = 38;
						} else if ((temp & 0xFF) == 176) {
							convchar = 39;
						} else if ((temp & 0xFF) == 161) {
							convchar = 42;
						} else if ((temp & 0xFF) == 162) {
							convchar = 43;
						} else {
							convchar = btstring
									.charAt(i + mProtoCharDataPos);
						}

						String c = convchar + "";
						canvas.drawText(c, columnoffset, rowoffset, paint);

					}
				}
			} else {
				// Landscape draws the grid when a frame exists and the same banner otherwise,
				// using the landscape metrics; it shows no lamp bitmaps.
				canvas.drawBitmap(bm_bkground_land, 0, 0, paint);
				if (strlen != 0) { // data exists, start to parse

					bMessageOn = false;

					if (strbuf[1018] == 1) {
						bMessageOn = true;
					}

					String btstring = new String(strbuf);
					float columnoffset = mLandColumnStartOffset;
					float rowoffset = mLandRowStartOffset;
					int curFontsize = 0;
					if (strlen != 0) {
						for (int i = 0; i < 1008; i++) {
							if ((i != 0) && ((i % 42) == 0)) {
								rowoffset = mLandRowStartOffset;
								columnoffset = columnoffset + mLandColumnOffset;
							} else if ((i != 0) && ((i % 3) == 0))
								rowoffset = rowoffset + mLandRowOffset;

							if ((i % 3) != 0)
								continue;

							switch (strbuf[i + mProtoColorPos]) {
							case 0:
								paint.setColor(Color.WHITE);
								break;
							case 1:
								paint.setColor(Color.CYAN);
								break;
							case 2:
								paint.setColor(Color.GREEN);
								break;
							case 3:
								paint.setColor(Color.MAGENTA);
								break;
							case 4:
								paint.setColor(Color.argb(255, 255, 191, 0));
								break;
							case 5:
								paint.setColor(Color.RED);
								break;
							}

							if ((strbuf[i + mProtoOptionPos] & smallsizeflag) == smallsizeflag) {
								paint.setTextSize(mLandSFontSize);
								curFontsize = mLandSFontSize;
							} else {
								paint.setTextSize(mLandNFontSize);
								curFontsize = mLandNFontSize;
							}

							if ((strbuf[i + mProtoOptionPos] & reversedflag) == reversedflag) {
								Rect dRect = new Rect((int) columnoffset - 2,
										(int) rowoffset - curFontsize + 5,
										(int) (columnoffset + mLandColumnOffset),
										(int) rowoffset + 5);
								canvas.drawRect(dRect, reversePaint);
							}

							if ((strbuf[i + mProtoOptionPos] & unusedflag) == unusedflag) {
								paint.setColor(Color.GRAY);
							}

							char convchar = 0;
							byte temp = strbuf[i + mProtoCharDataPos];
							if ((temp & 0xFF) == 234) {
								convchar = 38;
							} else if ((temp & 0xFF) == 176) {
								convchar = 39;
							} else if ((temp & 0xFF) == 161) {
								convchar = 42;
							} else if ((temp & 0xFF) == 162) {
								convchar = 43;
							} else {
								convchar = btstring
										.charAt(i + mProtoCharDataPos);
							}

							String c = convchar + "";
							canvas.drawText(c, columnoffset, rowoffset, paint);

						}

					}

				} else {
					paint.setTextSize(mLandNFontSize);
					canvas.drawText("    PMDG CDU DEVICE 1.1",
							mLandColumnStartOffset, mLandRowStartOffset
									+ (mLandRowOffset * 2), paint);
					canvas.drawText("     for 737NGX / 777x",
							mLandColumnStartOffset, mLandRowStartOffset
									+ (mLandRowOffset * 4), paint);
					paint.setTextSize(mLandSFontSize);
					canvas.drawText("    works with cdu server 1.1",
							mLandColumnStartOffset, mLandRowStartOffset
									+ (mLandRowOffset * 11), paint);
					canvas.drawText("    visit app-info.example/1",
							mLandColumnStartOffset, mLandRowStartOffset
									+ (mLandRowOffset * 12), paint);
				}
			}

		}
	}

	/*---------- Bitmaps to hold our images ----------*/
	private static Bitmap bm_bkground = null;
	/**
	 * Lamp bitmaps for the NGX face. Like the other images they are decoded and scaled in
	 * LoadAllImages only for the orientation current at creation.
	 */
	private static Bitmap bm_exec_on = null;
	private static Bitmap bm_call_on = null;
	private static Bitmap bm_fail_on = null;
	private static Bitmap bm_msg_on = null;
	private static Bitmap bm_ofst_on = null;

	private static Bitmap bm_exec_on_land = null; // bm exec light for landscape
													// mode
	private static Bitmap bm_bkground_land = null; // image file for landscape
													// mode.

	private static Bitmap bm_tx_bkground = null;
	private static Bitmap bm_tx_exec_on = null; // tx exec light for portrait
												// mode
	private static Bitmap bm_tx_disp_on = null; // tx display light for portrait
												// mode
	private static Bitmap bm_tx_msg_on = null; // tx message light for portrait
												// mode
	private static Bitmap bm_tx_ofst_on = null; // tx offset light for portrait
												// mode

	private static Bitmap bm_line_sk = null;

	/**
	 * Written by the draw code on the UI thread and read every four seconds by the timer thread to
	 * decide whether the alarm plays.
	 */
	private static boolean bMessageOn = false;

	/**
	 * On connection the binder is wrapped in a Messenger, and a what 0 message carrying a
	 * Messenger for a new RemoteHandler is sent so the service can push frames back to this
	 * activity.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mRemote = new Messenger(service);
			// Register the handler
			if (mRemote != null) {
				Message msg = new Message();
				msg.what = 0;
				msg.obj = new Messenger(new RemoteHandler());
				try {
					mRemote.send(msg);
					Log.d("SVC", "Service Connected and register handler");
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d("SVC", "Service Disconnected");
			// Clearing the Messenger makes SendBtnMessage skip sends until the service reconnects.
			mRemote = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Child order fixes the meaning of currentView: child 0 is NGX (1) and child 1 is TPX (2),
		// and showNext and showPrevious step between them.
		mNgxView = new ViewNGX(this);
		mTpxView = new ViewTPX(this);
		flipper = new ViewFlipper(this);
		flipper.addView(mNgxView);
		flipper.addView(mTpxView);

		setContentView(flipper);

		// Volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up the SoundPool and sound files.
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		// The listener flips loaded once a sample has loaded; it does not check the status or
		// which sample it was.
		soundPool
				.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
					public void onLoadComplete(SoundPool soundPool,
							int sampleId, int status) {
						loaded = true;
					}
				});
		// Both samples are loaded at creation so a click can play on the first touch once loading
		// completes.
		soundBtnID = soundPool.load(this, R.raw.btnclick, 1);
		soundAlarmID = soundPool.load(this, R.raw.warning, 1);

		// Keeps the display awake while the panel is showing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Intent serviceIntent = new Intent(this, DataConService.class);

		// BIND_AUTO_CREATE starts the service if needed; mConnection then registers the reply
		// handler.
		bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);

		// Orientation is read once here; every layout choice in this instance follows from it.
		display_mode = getResources().getConfiguration().orientation;
		currentView = 1;
		// On recreation the saved frame, its length and the face are restored; for the TPX face
		// the flipper is moved to its second child before drawing.
		if (savedInstanceState != null) {
			strbuf = savedInstanceState.getByteArray(FMS_DATA);
			strlen = savedInstanceState.getInt(FMS_DATA_COUNT, 0);
			currentView = savedInstanceState.getInt(FMS_DISP_BKGROUND, 1);

			if (currentView == 1) {
				mNgxView.postInvalidate();
			} else if (currentView == 2) {
				flipper.showNext();
				mTpxView.postInvalidate();
			}
		}
		mRotation = false;

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		// Screen size is the target size when the backgrounds are scaled.
		mScreenHeight = displaymetrics.heightPixels;
		mScreenWidth = displaymetrics.widthPixels;

		// LoadAllImages sets mImageScaleRatio, mPositionScaleRatio and the margins, which
		// GetDisplayOffsetValues then reads, so these two calls must stay in this order.
		LoadAllImages();
		GetDisplayOffsetValues();

		mTimer = new Timer();
		// The alarm check starts at once and repeats every 4000 ms until onDestroy cancels the
		// timer.
		mTimer.schedule(task, 0, 4000);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("TAG", "onDestroy Called");

		// Unbinds only when no state save came before destruction; after a save the binding is
		// left in place.
		if (!mRotation) {
			unbindService(mConnection);
		}
		// Stopping the timer and releasing the pool ends the alarm loop and frees the loaded
		// samples.
		mTimer.cancel();
		soundPool.release();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		super.onSaveInstanceState(savedInstanceState);
		Log.d("TAG", "onSaveInstanceState Called");
		// Marks the coming destroy as following a state save so onDestroy keeps the binding;
		// onCreate clears it again.
		mRotation = true;
		savedInstanceState.putByteArray(FMS_DATA, strbuf);
		savedInstanceState.putInt(FMS_DATA_COUNT, strlen);
		savedInstanceState.putInt(FMS_DISP_BKGROUND, currentView);
	}

	/**
	 * Type 1 slides back to the NGX face and type 2 slides forward to TPX, setting currentView to
	 * match; other values do nothing. RemoteHandler picks the type from the face that is currently
	 * showing.
	 */
	public void FlipAnimation(int type) {
		switch (type) {
		case 1:
			flipper.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_right_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_right_out));
			flipper.showPrevious();
			currentView = 1;
			break;
		case 2:
			flipper.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_left_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_left_out));
			flipper.showNext();
			currentView = 2;
			break;
		}
	}

	boolean doubleBackToExitPressedOnce = false;

	@Override
	public void onBackPressed() {

		// A second press within 2000 ms kills the process outright; the first press only sets the
		// flag and shows a toast.
		if (doubleBackToExitPressedOnce) {
			int pid = android.os.Process.myPid();
			android.os.Process.killProcess(pid);
		} else {
			this.doubleBackToExitPressedOnce = true;
			Toast.makeText(this, "Please click BACK again to exit",
					Toast.LENGTH_SHORT).show();

			// The Handler is created on the UI thread, so the flag reset after 2000 ms also runs
			// there.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					doubleBackToExitPressedOnce = false;
				}
			}, 2000);
		}
	}

	/**
	 * Receives the service's messages on the UI thread: what 0 swaps in a new reply Messenger and
	 * what 1 delivers a screen frame. Other what values are ignored.
	 */
	private class RemoteHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				mRemote = (Messenger) msg.obj;
				break;
			case 1:
				// The received array becomes strbuf itself and arg1 its length, so the next draw
				// reads this frame directly.
				mDataReceived = true;
				strbuf = (byte[]) msg.obj;
				strlen = msg.arg1;
				// Only frames whose first three bytes are 1 and whose byte 4 is 1, 2 or 4 trigger
				// a redraw. 4 switches to TPX when NGX is showing, 2 switches to NGX when TPX is
				// showing, and 1 redraws whichever face is current; other frames are still stored
				// and drawn at the next invalidation.
				if ((strbuf[0] == 1) && (strbuf[1] == 1) && (strbuf[2] == 1)) {
					if ((strbuf[4] == 0x01) || (strbuf[4] == 0x02)
							|| (strbuf[4] == 0x04)) {
						if ((strbuf[4] == 0x04) && (currentView == 1)) {
							FlipAnimation(2);
						} else if ((strbuf[4] == 0x02) && (currentView == 2)) {
							FlipAnimation(1);
						}
						if (currentView == 1) {
							mNgxView.invalidate();
						} else if (currentView == 2) {
							mTpxView.invalidate();
						}
					}
				}

				break;
			}
		}
	}

	/**
	 * Wraps the shared key frame as a what 1, arg1 1 message for the service; nothing is sent
	 * while not connected, and send failures are only logged.
	 */
	public void SendBtnMessage(byte[] sendData) {
		// Send button data to host service
		if (mRemote != null) {
			Message msg = new Message();
			msg.what = 1;
			msg.arg1 = 1;
			msg.obj = sendData;
			try {
				mRemote.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fits the image inside the destination while keeping its aspect ratio, centres it on a black
	 * canvas of the destination size, and records the scale factors and margins that drawing and
	 * touch mapping rely on.
	 */
	public static Bitmap scalePreserveRatio(Bitmap imageToScale,
			int destinationWidth, int destinationHeigth) {

		// Invalid sizes or a null image are returned unchanged, leaving ratios and margins as they
		// were.
		if (destinationHeigth <= 0 || destinationWidth <= 0
				|| imageToScale == null) {
			return imageToScale;
		}

		int width = imageToScale.getWidth();
		int height = imageToScale.getHeight();

		float widthRatio = (float) destinationWidth / width;
		float heightRatio = (float) destinationHeigth / height;
		int finalWidth;
		int finalHeight;

		// The smaller ratio wins so the whole image fits. mPositionScaleRatio divides the final
		// size by the reference side along the limiting axis. For example, an 800 by 1280 image on
		// a 1080 by 1920 portrait screen gives ratios 1.35 and 1.5, so 1.35 is used, the image
		// becomes 1080 by 1728 and mPositionScaleRatio is 1080/800 = 1.35.
		if (widthRatio > heightRatio) {
			mImageScaleRatio = heightRatio;
			finalWidth = (int) Math.floor(width * mImageScaleRatio);
			finalHeight = (int) Math.floor(height * mImageScaleRatio);
			if (display_mode == Configuration.ORIENTATION_PORTRAIT) {
				mPositionScaleRatio = (float) finalHeight / 1280;
			} else {
				mPositionScaleRatio = (float) finalHeight / 800;
			}
		} else {
			mImageScaleRatio = widthRatio;
			finalWidth = (int) Math.floor(width * mImageScaleRatio);
			finalHeight = (int) Math.floor(height * mImageScaleRatio);
			if (display_mode == Configuration.ORIENTATION_PORTRAIT) {
				mPositionScaleRatio = (float) finalWidth / 800;
			} else {
				mPositionScaleRatio = (float) finalWidth / 1280;
			}
		}

		Bitmap scaledImage = Bitmap.createScaledBitmap(imageToScale, finalWidth,
				finalHeight, true);

		// The returned bitmap is full-screen, so views can draw it at the origin and still get the
		// centring.
		Bitmap backImage = Bitmap.createBitmap(destinationWidth,
				destinationHeigth, Bitmap.Config.ARGB_8888);
		Canvas backcanvas = new Canvas(backImage);
		float left, top;

		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setStyle(Style.FILL);

		backcanvas.drawRect(0, 0, backcanvas.getWidth(),
				backcanvas.getHeight(), paint);

		float ratioBitmap, ratioTarget;

		ratioBitmap = (float) finalWidth / finalHeight;
		ratioTarget = (float) destinationWidth / destinationHeigth;
		// The spare space goes to the axis that did not limit the scale. In the example above,
		// 1080/1728 = 0.625 exceeds 1080/1920 = 0.5625, so left is 0 and top is (1920 - 1728)/2 =
		// 96.
		left = ratioBitmap >= ratioTarget ? 0
				: (destinationWidth - finalWidth) / 2.0f;
		top = ratioBitmap < ratioTarget ? 0
				: (destinationHeigth - finalHeight) / 2.0f;

		backcanvas.drawBitmap(scaledImage, left, top, null);

		// Margins are truncated to whole pixels and shared with drawing and touch mapping.
		mLeftMargin = (int) left;
		mTopMargin = (int) top;

		return backImage;
	}

	/**
	 * Scales a lamp bitmap by the factor from the most recent scalePreserveRatio call, so it must
	 * run after its background has been scaled. Sizes are truncated to whole pixels, and the
	 * result is redrawn onto a fresh ARGB_8888 bitmap.
	 */
	public static Bitmap scaleByRatio(Bitmap Original) {

		int imgWidth = Original.getWidth();
		int imgHeight = Original.getHeight();
		int dstWidth = (int) (imgWidth * mImageScaleRatio);
		int dstHeight = (int) (imgHeight * mImageScaleRatio);

		Bitmap resizedImage = Bitmap.createScaledBitmap(Original, dstWidth,
				dstHeight, true);

		Bitmap sizeImage = Bitmap.createBitmap(dstWidth, dstHeight,
				Bitmap.Config.ARGB_8888);
		Canvas imageCanvas = new Canvas(sizeImage);

		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setStyle(Style.FILL);
		imageCanvas.drawBitmap(resizedImage, 0, 0, paint);

		return sizeImage;
	}

	/**
	 * Needs flipper, display_mode and the screen size to be set first. Each lamp group is scaled
	 * right after its own background so it shares that factor; in portrait the TPX background is
	 * scaled last, so its ratios and margins are the ones left for layout and touch mapping.
	 */
	public static void LoadAllImages() {

		Resources res = flipper.getResources();
		if (display_mode == Configuration.ORIENTATION_PORTRAIT) {
			bm_bkground = BitmapFactory.decodeResource(res, R.drawable.fms_base);
			bm_exec_on = BitmapFactory.decodeResource(res, R.drawable.exec_on);
			bm_call_on = BitmapFactory.decodeResource(res, R.drawable.call_on);
			bm_fail_on = BitmapFactory.decodeResource(res, R.drawable.fail_on);
			bm_msg_on = BitmapFactory.decodeResource(res, R.drawable.msg_on);
			bm_ofst_on = BitmapFactory.decodeResource(res, R.drawable.ofst_on);

			bm_tx_bkground = BitmapFactory.decodeResource(res,
					R.drawable.tx_fms_base);
			bm_tx_exec_on = BitmapFactory.decodeResource(res,
					R.drawable.tx_exec_light);
			bm_tx_disp_on = BitmapFactory.decodeResource(res,
					R.drawable.tx_display_light);
			bm_tx_msg_on = BitmapFactory.decodeResource(res,
					R.drawable.tx_msg_light);
			bm_tx_ofst_on = BitmapFactory.decodeResource(res,
					R.drawable.tx_ofst_light);

			bm_bkground = scalePreserveRatio(bm_bkground, mScreenWidth,
					mScreenHeight);
			bm_exec_on = scaleByRatio(bm_exec_on);
			bm_call_on = scaleByRatio(bm_call_on);
			bm_fail_on = scaleByRatio(bm_fail_on);
			bm_msg_on = scaleByRatio(bm_msg_on);
			bm_ofst_on = scaleByRatio(bm_ofst_on);

			bm_tx_bkground = scalePreserveRatio(bm_tx_bkground, mScreenWidth,
					mScreenHeight);
			bm_tx_exec_on = scaleByRatio(bm_tx_exec_on);
			bm_tx_disp_on = scaleByRatio(bm_tx_disp_on);
			bm_tx_msg_on = scaleByRatio(bm_tx_msg_on);
			bm_tx_ofst_on = scaleByRatio(bm_tx_ofst_on);
		} else {
			bm_bkground_land = BitmapFactory.decodeResource(res,
					R.drawable.fms_base_landscape);
			bm_exec_on_land = BitmapFactory.decodeResource(res,
					R.drawable.exec_button_land);
			bm_bkground_land = scalePreserveRatio(bm_bkground_land,
					mScreenWidth, mScreenHeight);
			bm_exec_on_land = scaleByRatio(bm_exec_on_land);
		}
	}

	public static void GetDisplayOffsetValues() {
		if (display_mode == Configuration.ORIENTATION_PORTRAIT) {
			// Column width is the text area width over 24, the normal font is 1.5 columns and the
			// small font is 10 reference pixels smaller. With ratio 1.35, NGX gives (676 - 132) *
			// 1.35 / 24 = 30.6 px columns, a 45 px font and a 32 px small font.
			mNgxColumnOffset = ((mNgxDispXRB * mPositionScaleRatio) - (mNgxDispXLT * mPositionScaleRatio)) / 24;
			mNgxNFontSize = (int) (mNgxColumnOffset * 1.5f);
			mNgxSFontSize = mNgxNFontSize - (int) (10 * mPositionScaleRatio);
			mNgxColumnStartOffset = (mNgxDispXLT * mPositionScaleRatio)
					+ mLeftMargin;
			// The first baseline sits half a normal font below the top edge; with a top margin of
			// 96 this is 109 * 1.35 + 96 + 22, about 265 px.
			mNgxRowStartOffset = (mNgxDispYLT * mPositionScaleRatio)
					+ mTopMargin + (mNgxNFontSize / 2);
			mNgxRowOffset = 31.5f * mPositionScaleRatio;

			// TPX uses the same rules with its own edges and a row step of 32 reference pixels
			// instead of 31.5.
			mTpxColumnOffset = ((mTpxDispXRB - mTpxDispXLT) * mPositionScaleRatio)
					/ 24;
			mTpxNFontSize = (int) (mTpxColumnOffset * 1.5f);
			mTpxSFontSize = mTpxNFontSize - (int) (10 * mPositionScaleRatio);
			mTpxColumnStartOffset = (mTpxDispXLT * mPositionScaleRatio)
					+ mLeftMargin;
			mTpxRowStartOffset = (mTpxDispYLT * mPositionScaleRatio)
					+ mTopMargin + (mTpxNFontSize / 2);
			mTpxRowOffset = 32 * mPositionScaleRatio;
		} else {
			mLandColumnOffset = ((mLandDispXRB * mPositionScaleRatio) - (mLandDispXLT * mPositionScaleRatio)) / 24;
			// In landscape the font height is the text area height over 15 rather than being tied
			// to the column width, and rows are 52 reference pixels apart.
			mLandNFontSize = (int) (((mLandDispYRB * mPositionScaleRatio) - (mLandDispYLT * mPositionScaleRatio)) / 15);
			mLandSFontSize = mLandNFontSize - (int) (10 * mPositionScaleRatio);
			mLandColumnStartOffset = (mLandDispXLT * mPositionScaleRatio)
					+ mLeftMargin;
			mLandRowStartOffset = (mLandDispYLT * mPositionScaleRatio)
					+ mTopMargin + (mLandNFontSize / 2);
			mLandRowOffset = 52 * mPositionScaleRatio;
		}
	}

	// Plays the alarm sound while the message light is on.
	TimerTask task = new TimerTask() {
		// Runs on the Timer thread every four seconds; the catch keeps one failure from escaping
		// the repeating task.
		public void run() {
			try {
				if (bMessageOn == true) {
					AudioManager audioManager = (AudioManager) DeviceActivity.this
							.getSystemService(Context.AUDIO_SERVICE);
					float volume = audioManager
							.getStreamVolume(AudioManager.STREAM_MUSIC);
					if (loaded)
						soundPool.play(soundAlarmID, volume, volume, 1, 0, 1.0f);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
