import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public	final	class	RandomSource
{
	/**
	 * Read from the stream as a count of hill tiles and multiplied by the hill tile width in phase
	 * 4, so it holds pixels only after that phase; worldX, obstacles and fish wrap at this width.
	 */
	private			int			levelWidth;
	private			int			levelHeight;
	/**
	 * Read as a count of bush tiles; phase 4 multiplies it by the bush width and by 7, which puts
	 * it in the same units as layer4Offset.
	 */
	private			int			farLayerWidth;
	/**
	 * Pixel parts of worldX and worldY, refreshed near the end of each update; everything drawn on
	 * screen is placed relative to these two values.
	 */
	public			int			cameraX;
	public			int			cameraY;
	/**
	 * Advances exactly like worldX but is never wrapped at the level width, so the sparkle pattern
	 * painted from it keeps moving smoothly across the seam.
	 */
	public			int			scrolledX;
	/**
	 * Camera position in fixed point; worldX wraps to stay within 0..levelWidth<<10, and worldY is
	 * clamped to 0..(levelHeight - screenHeight)<<10.
	 */
	private			int			worldX;
	private			int			worldY;
	/**
	 * Velocity in fixed-point units per unit of dt, clamped to ±80 on each axis; with dt 40 the
	 * top speed moves the camera 3200 units, about 3 pixels, per tick.
	 */
	private			int			speedX;
	private			int			speedY;
	/**
	 * onKeyPressed leaves at most one of these set; update accelerates only along the first set
	 * flag, in the order up, down, left, right.
	 */
	private			boolean		moveUp;
	private			boolean		moveDown;
	private			boolean		moveLeft;
	private			boolean		moveRight;
	/**
	 * Parallax counters that gain the camera's pixel scroll each tick and wrap at their layer's
	 * period; drawBackground divides them by 7 or 14, so those layers move slower than the camera.
	 */
	private			int			layer1Offset;
	private			int			layer2Offset;
	private			int			layer3Offset;
	private			int			layer4Offset;
	private			int[]		cloudIds;
	/**
	 * Advances only outside the results view, so fuel, blinking, the bonus flight and the moving
	 * platforms pause while a shot is shown.
	 */
	private			int			elapsedTime;
	private			int			totalTime;
	private			int			midGroundColor;
	private			int			groundColor;
	private			int			skyColor;
	private			int			viewX;
	private			int			viewY;
	private			boolean		inResults;
	private			boolean		hideBanner = false;
	/**
	 * The shutter key sets this false; the next update in the results branch performs the tally
	 * exactly once and sets it true again.
	 */
	private			boolean		tallyDone = true;
	private			int			resultTimer;
	private			int			idleTimer;
	/**
	 * Cleared only when a shot meets the objective on levelIndex 0, which makes render show the
	 * framed view at once instead of the white flash.
	 */
	private			boolean		resultVisible = true;
	/**
	 * levelScore holds the last shot's score. It is added to totalScore once the bonus animation
	 * passes 2000, and in between displayScore counts from one value up to the other.
	 */
	private			int			levelScore;
	private			int			totalScore;
	private			int			displayScore;
	private			int			hitCount;
	/**
	 * Vertical screen centre in fixed point: shifting by 9 instead of 10 halves the height, so a
	 * 208-pixel screen gives 106496, which is 104<<10. Because the field is static, its value is
	 * fixed when the class loads, so GameMIDlet.screenHeight must already be set by then.
	 */
	private	static	final	int	horizonY = (GameMIDlet.screenHeight << 9);
	private			int			centerX = (GameMIDlet.screenWidth << 9);
	/**
	 * Resting height of the window centre; it leaves horizonY only while the camera is held at the
	 * top or bottom of the level.
	 */
	private			int			windowCenterY = horizonY;
	private			int			panRangeX;
	private			int			panRangeY;
	private			boolean		bonusActive;
	private			int			bonusTimer;
	/**
	 * Frame index into the window image strip: 0 when nothing is framed, 1 when isObjectiveMet
	 * sees a fish in the window, and 2 when the objective is met; for state 2, render draws frame
	 * 1 with a blinking check.
	 */
	private			int			alertState = 0;
	private			int			borderWidth;
	private			int			borderPadding;
	private			int			levelIndex;
	public			boolean		levelOver;
	private			boolean		outOfFuel;
	private			int			endTimer;
	/**
	 * A full tank is 100000 dt units; render shows fuel / 1000 as seconds and scales the gauge by
	 * fuel / 100000.
	 */
	private			int			fuel = 100000;
	/**
	 * Distinct fish type ids framed on levelIndex 5 in mode 0, filled from the front, with -1
	 * marking free slots; filling the last slot completes the level.
	 */
	private			int[]		caughtTypes = {-1, -1, -1, -1, -1, -1 };
	/**
	 * Stage kind from configure. Mode 0 has a per-level objective and mode 1 asks for fish type
	 * levelIndex + 18. Modes 2 and 3 never raise the objective alert, and only modes 1 and 3 keep
	 * spawners with fish ids above 17.
	 */
	private			int			mode;
	private			Image		hillTile = null;
	private			Image		bushTile = null;
	private			Image[]		cloudImages = null;
	private			Image		sunImage = null;
	private			Image		playerImage = null;
	private			Image		checkImage = null;
	/**
	 * One row per obstacle: sprite index, x in pixels, and y in pixels measured up from the bottom
	 * of the level, so its screen y is levelHeight - y - cameraY.
	 */
	private			int[][]		obstacles;
	private			int[][]		scenery;
	private			Image[]		obstacleImages = null;
	/**
	 * Width and height of each loaded obstacle sprite, stored at indexes 2 * sprite and 2 * sprite
	 * + 1.
	 */
	private			int[]		obstacleSizes = null;
	private			Image[]		sceneryImages = null;
	private			Image		digitFont = null;
	private			Image		fuelGauge = null;
	private			Image		bannerImage = null;
	private			Image		bonusImage = null;
	private			int			bonusKind;
	private			int			bonusSpawnTime;
	private			int			sparkleFrames = 0;
	private			int[][]		sparkles;
	/**
	 * Bit typeId is set for every fish type scored in a shot; saveState reports the mask.
	 */
	private			int			caughtTypeMask;
	private			boolean		levelComplete;
	/**
	 * Eight rows: fish id, spawn chance in percent, maximum fish, and the area's x, y, width and
	 * height in pixels, with y converted to measure down from the top of the level.
	 */
	private			int[][]		spawners;
	private			Fish[][]	fish;
	private			int			spawnTimer = 0;
	/**
	 * Flat list handed to every fish update: four ints (x, y, width, height) per obstacle near the
	 * screen, ended by -1; the array doubles in size when fewer than five slots remain.
	 */
	private			int[]		visibleObstacles = new int[100];
	public	static	Random		random = new Random(System.currentTimeMillis());
	/**
	 * Drawing shift used by the background and obstacle painters; it is zero except while
	 * renderReplay moves the scene into its preview window.
	 */
	private			int			offsetX;
	private			int			offsetY;
	private			int			bestScore;
	/**
	 * Replay header: camera x and y, the four layer offsets, the window's top-left in pixels, the
	 * score, the level number and the window height; saveState puts it in front of the fish rows.
	 */
	private			int[]		bestShot = new int[11];
	private			int[][]		bestShotFish;
	private			Font		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	/**
	 * Each time the running score passes nextMilestone, the tank gains fuelReward, which then
	 * drops by 5000; refills therefore give 30, 25, 20, 15, 10 and 5 seconds and then stop.
	 */
	private			int			nextMilestone = 1000;
	private			int			fuelReward = 30000;
	private			int			messageTimer = 0;
	private			String[]	messageLines;
	/**
	 * Six ints per moving-platform run: number of pieces after the first, step position starting
	 * at -1, direction sign, time of the last step, step interval of 50 to 249, and obstacle index
	 * of the first piece.
	 */
	private			int[]		platforms;
	private			int			previewX;
	private			int			previewY;
	private			boolean		previewMode = false;

	public RandomSource()
	{
	}

	/**
	 * Must run before loadPhase(2), which uses levelIndex to pick the level record.
	 */
	public final void configure(int level, int stageKind)
	{
		levelIndex = level - 1;	//	1..9 -> 0..8
		mode = stageKind;
	}

	public final void loadPhase(int phase)
	{
		// Requests a collection before each phase so memory freed by the previous step is
		// available to the next load.
		System.gc();
		switch (phase)
		{
		case 2:	//	Level data and backdrop images
		{
			int			tileSet = 0;
			DataInputStream	stream = TableLoader.openStream(-2147483543);

			try
			{
				// A one-byte header is followed by a table of two-byte offsets, one per level.
				// Skipping levelIndex * 2 bytes reaches this level's entry, and its value is then
				// skipped from just past that entry. For levelIndex 3 this skips 6 bytes and reads
				// the fourth offset.
				stream.readByte();
				stream.skip(levelIndex * 2);
				stream.skip(stream.readShort());						//	skip to our level

				levelWidth = stream.read();

				int			count = stream.read();
				obstacles = new int[count][3];
				for(int i = 0; i < count; i++)
				{
					obstacles[i][0] = stream.read();					//	obstacle sprite
					// Coordinates are stored in units of 16 pixels, so a stored 5 becomes 80.
					obstacles[i][1] = 16 * stream.readShort();			//	x
					obstacles[i][2] = 16 * stream.read();				//	y
				}
				farLayerWidth = stream.read();
				count = stream.read();
				scenery = new int[count][3];
				for(int i = 0; i < count; i++)
				{
					scenery[i][0] = stream.read();						//	scenery type
					// Scenery x is already divided by 7 so it compares directly with layer4Offset /
					// 7 in drawBackground.
					scenery[i][1] = 16 * stream.readShort() / 7;		//	x
					scenery[i][2] = 16 * stream.read();					//	y
				}
				count = stream.read();
				cloudIds = new int[count];
				for(int i = 0; i < count; i++)
					cloudIds[i] = stream.read();						//	cloud id
				tileSet = stream.read();
				bonusKind = stream.read();
				// A level that names a bonus keeps it 30 percent of the time. The same random
				// value then sets the spawn time, up to 99999 units of elapsedTime later;
				// otherwise bonusKind is reset to 0.
				if(bonusKind != 0)
				{
					int			chance;
					if((chance = Math.abs(random.nextInt())) % 100 < 30)	//	chance bonus spawns
					{
						bonusSpawnTime = elapsedTime + chance % 100000;
					}
					else
					{
						bonusKind = 0;
					}
				}
				levelHeight = 16 * stream.read();
				spawners = new int[8][7];	//	array of fish spawners
				count = 0;
				for(int i = 0; i < spawners.length; i++)
				{
					spawners[i][0] = stream.read() - 1;					//	fish ID
					spawners[i][1] = stream.read();						//	probability of spawning (%)
					spawners[i][2] = stream.read();						//	maximum number of fish at once
					spawners[i][3] = 16 * stream.read();				//	area:	x
					spawners[i][4] = 16 * stream.read();				//	y
					spawners[i][5] = 16 * stream.read();				//	width
					spawners[i][6] = 16 * stream.read();				//	height
					// The stored y is the bottom of the area measured up from the level floor;
					// this turns it into the top edge measured down. With levelHeight 320, y 32
					// and height 64, the area spans 224 to 288.
					spawners[i][4] = levelHeight - (spawners[i][4] + spawners[i][6]);//	correct y for level height
					if(mode != 1 && mode != 3 && spawners[i][0] > 17)
					{
						spawners[i][0] = -1;
					}
					// Valid spawners move to the front, so fish row k belongs to spawners[k].
					if(spawners[i][0] >= 0)
					{
						int[]		valid = spawners[i];
						spawners[i] = spawners[count];
						spawners[count] = valid;
						count++;
					}
				}
				// Only the valid spawners, now at the front, get fish rows, each sized to that
				// spawner's maximum.
				fish = new Fish[count][];
				for(int i = 0; i < count; i++)
					fish[i] = new Fish[spawners[i][2]];
				stream.close();
			}
			catch(IOException exception)
			{
			}
			TDiver.setProgress(22);
			// Each image is fetched only while its field is still null, so repeating this phase on
			// the same instance keeps the images from the first load.
			if(hillTile == null)
				hillTile = (Image) TDiver.getImage(-2147483628 + tileSet * 2);//	hill tile
			if(bushTile == null)
				bushTile = (Image) TDiver.getImage(-2147483627 + tileSet * 2);//	bush tile
			if(cloudImages == null)
			{
				cloudImages = new Image[cloudIds.length];
				for(int i = 0; i < cloudImages.length; i++)
					cloudImages[i] = (Image) TDiver.getImage(-2147483622 + cloudIds[i]);
			}
			if(sunImage == null)
				sunImage = (Image) TDiver.getImage(-2147483617);
			TDiver.setProgress(25);
			if(obstacleImages == null)
			{
				// The arrays cover sprites 0 to 23, the range resourceIdFor maps; only the sprites
				// this level uses are loaded, and the rest stay null.
				obstacleImages = new Image[24];
				obstacleSizes = new int[48];
				for(int i = 0; i < obstacles.length; i++)
				{
					if(obstacleImages[obstacles[i][0]] != null)
						continue;
					obstacleImages[obstacles[i][0]] = (Image) TDiver.getImage(resourceIdFor(obstacles[i][0]));
					obstacleSizes[2 * obstacles[i][0] + 0] = obstacleImages[obstacles[i][0]].getWidth();
					obstacleSizes[2 * obstacles[i][0] + 1] = obstacleImages[obstacles[i][0]].getHeight();
				}

			}
			TDiver.setProgress(35);
			// Packed 0xRRGGBB colours; tile sets 1 and 2 change only the middle band.
			groundColor = 26282;
			midGroundColor = 14540253;
			skyColor = 21947;
			if(tileSet == 1)
			{
				midGroundColor = 16772812;
				skyColor = 21947;
			}
			else if(tileSet == 2)
			{
				midGroundColor = 14548940;
				skyColor = 21947;
			}
			return;
		}

		case 3:	//	Scenery graphics
			// Needs the scenery rows from phase 2; the 21 slots cover types 0 to 20, and only
			// types present in this level are loaded.
			if(sceneryImages == null)
			{
				sceneryImages = new Image[21];
				for(int i = 0; i < scenery.length; i++)
				{
					if(sceneryImages[scenery[i][0]] == null)
						sceneryImages[scenery[i][0]] = (Image) TDiver.getImage(sceneryResourceIdFor(scenery[i][0]));
				}

			}
			return;
		case 4:	//	HUD and viewfinder images
			TDiver.setProgress(65);
			if(bonusKind != 0 && bonusImage == null)
				bonusImage = (Image) TDiver.getImage(-2147483574 + bonusKind - 1);
			if(playerImage == null)
				playerImage = (Image) TDiver.getImage(-2147483572);
			TDiver.setProgress(70);
			if(checkImage == null)
				checkImage = (Image) TDiver.getImage(-2147483571);
			if(bannerImage == null)
				bannerImage = (Image) TDiver.getImage(-2147483570);	//	bonus icon
			if(digitFont == null)
				digitFont = (Image) TDiver.getImage(-2147483569);
			TDiver.setProgress(75);
			if(fuelGauge == null)
				fuelGauge = (Image) TDiver.getImage(-2147483568);
			TDiver.getImage(-2147483567);
			TDiver.setProgress(77);
			// Turns tile counts into pixels using the tiles from phase 2; running this phase twice
			// would multiply the widths again.
			levelWidth *= hillTile.getWidth();
			farLayerWidth *= bushTile.getWidth() * 7;
			return;

		case 5:	//	Fish, view and moving platforms
		{
			int i;
			for(i = 0; i < fish.length; i++)
			{
				TDiver.setProgress(80 + i * 2);
				for(int j = 0; j < fish[i].length; j++)
					fish[i][j] = new Fish(spawners[i][0], fish[i], hillTile.getHeight(), levelWidth, levelHeight);

			}
			TDiver.setProgress(95);
			viewX = centerX;
			viewY = horizonY;
			// The window is half the player image wide, the image holding two frames side by side.
			// borderWidth is a thirtieth of the window width and the bottom strip adds seven
			// borders. A 120-pixel image gives a 60-pixel window, border 2 and padding 14.
			borderWidth = playerImage.getWidth() / 2 / 30;
			borderPadding = 7 * borderWidth;
			// Horizontal lead of the window, a fifth of its width in fixed point: 12<<10 for a
			// 60-pixel window.
			panRangeX = (playerImage.getWidth() / 2 / 5) << 10;
			// Vertical pan room when the window sits at the screen middle, minus its lead and the
			// bottom strip. With screen height 208, image height 60 and the numbers above, this is
			// (104 - 30 - 12 - 16)<<10 = 46<<10.
			panRangeY = ((GameMIDlet.screenHeight / 2 - playerImage.getHeight() / 2) << 10) - panRangeX - ((borderWidth + borderPadding) << 10);
			levelOver = false;
			// Counts platform runs, each starting at sprite 7 or 12 (the sprites resourceIdFor
			// maps to these ids), to size the platforms array.
			i = 0;
			for(int n = 0; n < obstacles.length; n++)
				if(resourceIdFor(obstacles[n][0]) == -2147483609 || resourceIdFor(obstacles[n][0]) == -2147483604)	//	start of a moving platform run
					i++;
			platforms = new int[i * 6];
			int	k = 0, j = 0;
			int	m = 0;
			i = 0;
			// j counts the obstacles from the start piece up to the end piece (sprite 11 or 15),
			// not counting the start, and m remembers the start index. A start at 4 and an end at
			// 7 give j = 3, so pieces 4 to 7 move.
			for(int n = 0; n < obstacles.length; n++)
			{
				if(i != 0)
					j++;
				if(resourceIdFor(obstacles[n][0]) == -2147483609 || resourceIdFor(obstacles[n][0]) == -2147483604)
				{
					i = 1;
					m = n;
				}
				if(resourceIdFor(obstacles[n][0]) != -2147483605 && resourceIdFor(obstacles[n][0]) != -2147483601)
					continue;
				i = 0;
				platforms[0 + k * 6] = j;
				platforms[1 + k * 6] = -1;
				platforms[2 + k * 6] = 1;
				platforms[4 + k * 6] = 50 + Math.abs(random.nextInt()) % 200;
				platforms[5 + k * 6] = m;
				j = 0;
				k++;
			}

			// Subtraction binds tighter than the shift, so this is (levelHeight -
			// screenHeight)<<10: the camera starts at the bottom of the level.
			worldY = levelHeight - GameMIDlet.screenHeight << 10;
			// A zero-length tick derives cameraX, cameraY, the layer offsets and the
			// visible-obstacle list before the first frame is drawn.
			update(0);
			break;
		}
		default:
			return;
		}
	}

	/**
	 * Maps sprites 0 to 23 to consecutive resource ids, and any other value to 0; update also
	 * compares these ids to find platform pieces.
	 */
	private int resourceIdFor(int sprite)
	{
		int	i = 0;
		switch(sprite)
		{
		case 0: i = -2147483616; break;
		case 1: i = -2147483615; break;
		case 2: i = -2147483614; break;
		case 3: i = -2147483613; break;
		case 4: i = -2147483612; break;
		case 5: i = -2147483611; break;
		case 6: i = -2147483610; break;
		case 7: i = -2147483609; break;
		case 8: i = -2147483608; break;
		case 9: i = -2147483607; break;
		case 10: i = -2147483606; break;
		case 11: i = -2147483605; break;
		case 12: i = -2147483604; break;
		case 13: i = -2147483603; break;
		case 14: i = -2147483602; break;
		case 15: i = -2147483601; break;
		case 16: i = -2147483600; break;
		case 17: i = -2147483599; break;
		case 18: i = -2147483598; break;
		case 19: i = -2147483597; break;
		case 20: i = -2147483596; break;
		case 21: i = -2147483595; break;
		case 22: i = -2147483594; break;
		case 23: i = -2147483593; break;
		}
		return i;
	}

	/**
	 * Maps scenery types 0 to 20 to resource ids, with types 2, 7 and 8 mapped to -1 and values
	 * outside the range to 0.
	 */
	private int sceneryResourceIdFor(int type)
	{
		int	i = 0;
		switch(type)
		{
			case 0: i = -2147483592; break;
			case 1: i = -2147483591; break;
			case 2: i = -1; break;
			case 3: i = -2147483590; break;
			case 4: i = -2147483589; break;
			case 5: i = -2147483588; break;
			case 6: i = -2147483587; break;
			case 7: i = -1; break;
			case 8: i = -1; break;
			case 9: i = -2147483586; break;
			case 10: i = -2147483585; break;
			case 11: i = -2147483584; break;
			case 12: i = -2147483583; break;
			case 13: i = -2147483582; break;
			case 14: i = -2147483581; break;
			case 15: i = -2147483580; break;
			case 16: i = -2147483579; break;
			case 17: i = -2147483578; break;
			case 18: i = -2147483577; break;
			case 19: i = -2147483576; break;
			case 20: i = -2147483575; break;
		}
		return i;
	}

	public final void update(int dt)
	{
		// totalTime runs in every state; the block below runs only outside the results view.
		totalTime += dt;
		if(!inResults)
		{
			elapsedTime += dt;
			// Fuel is not drained while TDiver.slowMotion is set.
			if(!TDiver.slowMotion && fuel > 0)
				fuel -= dt;
			// Running dry forces an upward climb for 3000 units of dt before levelOver is raised;
			// from then on onKeyPressed ignores keys.
			if(fuel <= 0 && !outOfFuel)
			{
				fuel = 0;
				outOfFuel = true;
				endTimer = 3000;
				moveUp = moveDown = moveLeft = moveRight = false;
				moveUp = true;
			}
			if(outOfFuel)
			{
				endTimer -= dt;
				if(endTimer < 0)
					levelOver = true;
			}
			if(messageTimer > 0)
				messageTimer -= dt;
			if(bonusActive)
			{
				bonusTimer += dt;
				if(bonusTimer > 2000)
				{
					totalScore += levelScore;
					displayScore = totalScore;
					bonusActive = false;
				}
			}
			// Acceleration is (32 * dt) >> 8, an eighth of dt, applied on one axis only: dt 40
			// adds 5 to the speed.
			if(moveUp)
				speedY -= (2 * dt * 16) >> 8;
			else if(moveDown)
				speedY += (2 * dt * 16) >> 8;
			else if(moveLeft)
				speedX -= (2 * dt * 16) >> 8;
			else if(moveRight)
				speedX += (2 * dt * 16) >> 8;
			if(speedY > 80)
				speedY = 80;
			if(speedY < -80)
				speedY = -80;
			if(speedX > 80)
				speedX = 80;
			if(speedX < -80)
				speedX = -80;
			// With its key up, each direction decays by (16 * dt) >> 6, a quarter of dt, and stops
			// at zero instead of reversing: dt 40 removes 10.
			if(!moveDown && speedY > 0)
			{
				speedY -= (dt * 16) >> 6;
				if(speedY < 0)
					speedY = 0;
			}
			if(!moveUp && speedY < 0)
			{
				speedY += (dt * 16) >> 6;
				if(speedY > 0)
					speedY = 0;
			}
			if(!moveRight && speedX > 0)
			{
				speedX -= (dt * 16) >> 6;
				if(speedX < 0)
					speedX = 0;
			}
			if(!moveLeft && speedX < 0)
			{
				speedX += (dt * 16) >> 6;
				if(speedX > 0)
					speedX = 0;
			}
			worldY += speedY * dt;
			worldX += speedX * dt;
			scrolledX += speedX * dt;
			// The camera has not been updated yet, so (worldX >> 10) - cameraX is this tick's
			// scroll in pixels; moving this after the camera update below would make every layer
			// offset stop changing.
			layer1Offset += (worldX >> 10) - cameraX;
			// Bush layer period in layer1Offset units, at 7 units per pixel of tile width.
			int	i = bushTile.getWidth() * 7;
			if(layer1Offset > i)
				layer1Offset -= i;
			if(layer1Offset < 0)
				layer1Offset = i + layer1Offset;
			layer2Offset += (worldX >> 10) - cameraX;
			i = 0;
			// Clouds repeat after the whole strip of cloud images, at 14 units per pixel.
			for(int j = 0; j < cloudImages.length; j++)
				i += cloudImages[j].getWidth() * 14;
			if(layer2Offset > i)
				layer2Offset -= i;
			if(layer2Offset < 0)
				layer2Offset = i + layer2Offset;
			layer3Offset += (worldX >> 10) - cameraX;
			// The sun image holds two frames, so its period is half its width, at 7 units per
			// pixel.
			i = sunImage.getWidth() / 2 * 7;
			if(layer3Offset > i)
				layer3Offset -= i;
			if(layer3Offset < 0)
				layer3Offset = i + layer3Offset;
			layer4Offset += (worldX >> 10) - cameraX;
			// Wraps at >= so layer4Offset stays below farLayerWidth, the bound the scenery wrap
			// test in drawBackground compares against.
			i = farLayerWidth;
			if(layer4Offset >= i)
				layer4Offset -= i;
			if(layer4Offset < 0)
				layer4Offset = i + layer4Offset;
			// At the top or bottom of the level the world stops scrolling and the window centre
			// windowCenterY moves instead, limited to horizonY ± panRangeY; on the way back the
			// world stays pinned until windowCenterY has returned to horizonY.
			if(worldY < 0)
			{
				worldY = 0;
				// While the window can still rise, the vertical speed moves the window instead of
				// the world; reaching the limit zeroes the speed.
				if(windowCenterY > horizonY - panRangeY)
				{
					windowCenterY += speedY * dt;
					if(windowCenterY < horizonY - panRangeY)
					{
						windowCenterY = horizonY - panRangeY;
						speedY = 0;
					}
				}
			}
			else if(windowCenterY < horizonY)
			{
				worldY = 0;
				windowCenterY += speedY * dt;
				if(windowCenterY > horizonY)
					windowCenterY = horizonY;
			}
			// Again (levelHeight - screenHeight)<<10, the lowest camera position.
			if(worldY > levelHeight - GameMIDlet.screenHeight << 10)
			{
				worldY = levelHeight - GameMIDlet.screenHeight << 10;
				if(windowCenterY < horizonY + panRangeY)
				{
					windowCenterY += speedY * dt;
					if(windowCenterY > horizonY + panRangeY)
					{
						windowCenterY = horizonY + panRangeY;
						speedY = 0;
					}
				}
			}
			else if(windowCenterY > horizonY)
			{
				worldY = levelHeight - GameMIDlet.screenHeight << 10;
				windowCenterY += speedY * dt;
				if(windowCenterY < horizonY)
					windowCenterY = horizonY;
			}
			// The level is a horizontal loop; one correction per tick is enough while a tick moves
			// less than levelWidth.
			if(worldX < 0)
				worldX = (levelWidth << 10) + worldX;
			if(worldX > levelWidth << 10)
				worldX -= levelWidth << 10;
			cameraX = worldX >> 10;
			cameraY = worldY >> 10;
			// Horizontal keys push the window ahead of the camera only while it is within
			// ±panRangeX of centerX, and only toward the held key; a speed still pointing the
			// other way pushes nothing.
			if(!moveUp && !moveDown)
			{
				if((moveRight || moveLeft) && viewX < centerX + panRangeX && viewX > centerX - panRangeX)
				{
					int	push = speedX;
					if(moveRight && push < 0 || moveLeft && push > 0)
						push = 0;
					viewX += push * dt;
				}
			}
			else if(viewY > windowCenterY - panRangeX && viewY < windowCenterY + panRangeX)
			{
				int push = speedY;
				if(moveUp && push > 0 || moveDown && push < 0)
					push = 0;
				viewY += push * dt;
			}
			// An else-if chain, so each tick clamps at most one axis, vertical first.
			if(viewY < windowCenterY - panRangeX)
				viewY = windowCenterY - panRangeX;
			else if(viewY > windowCenterY + panRangeX)
				viewY = windowCenterY + panRangeX;
			else if(viewX > centerX + panRangeX)
				viewX = centerX + panRangeX;
			else if(viewX < centerX - panRangeX)
				viewX = centerX - panRangeX;
			// Springs back by 1/32 of the offset per tick ((d * 16) >> 9): an offset of 3200 loses
			// 100. Vertically this happens only while the key toward that side is up; horizontally
			// it always happens.
			if(!moveUp && viewY < windowCenterY)
				viewY -= ((viewY - windowCenterY) * 16) >> 9;
			if(!moveDown && viewY > windowCenterY)
				viewY -= ((viewY - windowCenterY) * 16) >> 9;
			viewX -= ((viewX - centerX) * 16) >> 9;
			// Every 1000 units, each spawner whose area overlaps the screen rolls its percentage
			// once.
			spawnTimer -= dt;
			if(spawnTimer < 0)
			{
				spawnTimer = 1000;
				for(int j = 0; j < fish.length; j++)
				{
					if(cameraX + GameMIDlet.screenWidth <= spawners[j][3] || cameraX >= spawners[j][3] + spawners[j][5] || cameraY + GameMIDlet.screenHeight <= spawners[j][4] || cameraY >= spawners[j][4] + spawners[j][6] || Math.abs(random.nextInt()) % 100 >= spawners[j][1])
						continue;
					int side = Math.abs(random.nextInt()) % 2;
					for(int k = 0; k < fish[j].length; k++)
					{
						// fish[j][0].schooling decides for the whole row. If it is not 1, one idle
						// fish spawns with side 2 and the loop stops; if it is 1, every idle fish
						// spawns from the same random side.
						if(!fish[j][k].active)
						{
							if(fish[j][0].schooling != 1)
							{
								fish[j][k].spawn(cameraX, cameraY, 2, cameraX + (viewX >> 10), cameraY + (viewY >> 10));
								break;
							}
							fish[j][k].spawn(cameraX, cameraY, side, cameraX + (viewX >> 10), cameraY + (viewY >> 10));
						}
					}

				}

			}
			updateMovingPlatforms();
			int	j = 0;
			for(i = 0; i < obstacles.length; i++)
			{
				int x = obstacles[i][1];
				// Near the right end of the level, obstacles within the first screen width are
				// shifted by levelWidth so they show past the seam; the list below still receives
				// the unshifted x.
				if(cameraX > levelWidth - GameMIDlet.screenWidth && x < GameMIDlet.screenWidth)
					x += levelWidth;
				if(!isOnScreen(x - cameraX, (levelHeight - obstacles[i][2]) - cameraY, obstacleImages[obstacles[i][0]].getWidth(), obstacleImages[obstacles[i][0]].getHeight(), true))
					continue;
				// Grows before writing when fewer than five slots remain, leaving room for four
				// values plus the -1 end marker.
				if((visibleObstacles.length - 1) < j + 4)
				{
					int	a;
					int[]	old = new int[visibleObstacles.length];
					for(a = 0; a < visibleObstacles.length; a++)
						old[a] = visibleObstacles[a];

					visibleObstacles = new int[visibleObstacles.length << 1];
					for(a = 0; a < old.length; a++)
						visibleObstacles[a] = old[a];

				}
				visibleObstacles[0 + j] = obstacles[i][1];
				visibleObstacles[1 + j] = obstacles[i][2];
				visibleObstacles[2 + j] = obstacleImages[obstacles[i][0]].getWidth();
				visibleObstacles[3 + j] = obstacleImages[obstacles[i][0]].getHeight();
				j += 4;
			}

			visibleObstacles[j] = -1;
			for(i = 0; i < fish.length; i++)
			{
				for(j = 0; j < fish[i].length; j++)
					fish[i][j].update(dt, cameraX, cameraY, visibleObstacles, cameraX + (viewX >> 10), cameraY + (viewY >> 10));

			}

			// Reset on each tick; isObjectiveMet may raise it to 1, and it becomes 2 when the
			// objective is met before completion in modes 0 and 1.
			alertState = 0;
			if(isObjectiveMet() && !levelComplete && mode != 2 && mode != 3)
				alertState = 2;
			return;
		}
		idleTimer  += dt;
		resultTimer += dt;
		if(!tallyDone)
		{
			// Grows by one row per framed fish: spawner row, slot, x, y and draw phase.
			int[][] shots = new int[0][ 5 ];
			// A quarter of the image width minus a tenth of that: a 120-pixel image gives 30, so
			// fish count within 27 pixels each way of the window centre.
			int half = playerImage.getWidth() / 2 >> 1;
			int reach = half - half / 10;
			for(int i = 0; i < fish.length; i++)
			{
				for(int j = 0; j < fish[i].length; j++)
					if(fish[i][j].active && !fish[i][j].hitsObstacle(true))
					{
						int fishX = fish[i][j].posX - worldX;
						int fishY = fish[i][j].posY - worldY;
						if(cameraX > levelWidth - GameMIDlet.screenWidth && fishX < levelWidth - GameMIDlet.screenWidth)
							fishX += levelWidth << 10;
						// Fixed-point offset of the fish from the window centre, both measured
						// relative to the screen.
						int x = viewX - fishX;
						int y = viewY - fishY;
						if((x >> 10) < reach && (x >> 10) > -reach && (y >> 10) < reach && (y >> 10) > -reach)
						{
							int shotCount = shots.length;
							int[][] grown = new int[shotCount + 1][5];
							for(int b = 0; b < shotCount; b++)
								grown[b] = shots[b];

							shots = new int[grown.length][5];
							for(int c = 0; c < grown.length; c++)
								shots[c] = grown[c];

							shots[shotCount][0] = i;
							shots[shotCount][1] = j;
							shots[shotCount][2] = fish[i][j].posX;
							shots[shotCount][3] = fish[i][j].posY;
							shots[shotCount][4] = fish[i][j].drawPhase;
							hitCount++;
							// Both distances are in pixels, and closeness / edge scales the fish's
							// points; a fish halfway to the edge distance keeps half its points.
							int distance = TDiver.approxDistance(x, y) >> 10;
							int edge = TDiver.approxDistance(reach, reach);
							int closeness = edge - distance;
							if(closeness < 0)
								closeness = 0;
							// A fish at the centre scores its full points, one at the edge nothing;
							// the sum is then multiplied by the number of fish, so two fish worth
							// 50 each give 200, shown as "2/100".
							levelScore += (closeness * fish[i][j].points) / edge;
							caughtTypeMask |= 1 << fish[i][j].typeId;
							// On levelIndex 5 in mode 0, each new type fills the first free slot
							// of caughtTypes; the loop stops at the first matching or free slot,
							// so a type is never stored twice.
							if(mode == 0 && !levelComplete && levelIndex == 5)
							{
								boolean recorded = false;
								for(int i2 = 0; i2 < caughtTypes.length && !recorded; i2++)
								{
									if(fish[i][j].typeId == caughtTypes[i2])
										recorded = true;
									if(caughtTypes[i2] == -1)
									{
										caughtTypes[i2] = fish[i][j].typeId;
										recorded = true;
									}
								}

								if(caughtTypes[caughtTypes.length - 1] != -1)
									levelComplete = true;
							}
							fish[i][j].scare();
						}
					}

			}

			levelScore *= hitCount;
			// On levels 4 and 8 in mode 0, the level completes once the running score including
			// this shot exceeds 1000 or 2000.
			if(mode == 0 && !levelComplete)
				if(levelIndex == 4)
				{
					if(totalScore + levelScore > 1000)
						levelComplete = true;
				}
				else
				if(levelIndex == 8 && totalScore + levelScore > 2000)
					levelComplete = true;
			// The objective test runs again on the tally frame; meeting it completes the level,
			// and on levelIndex 0 it also skips the white flash.
			if(mode != 2 && mode != 3 && !levelComplete && isObjectiveMet())
			{
				levelComplete = true;
				if(levelIndex == 0)
					resultVisible = false;
			}
			// One sparkle per 10 points, none below 40 points and at most 20: a score of 130 gives
			// 13.
			int sparkleCount = levelScore / 10;
			if(sparkleCount < 4)
				sparkleCount = 0;
			else
			if(sparkleCount > 20)
				sparkleCount = 20;
			sparkles = new int[sparkleCount][3];
			for(int j = 0; j < sparkles.length; j++)
			{
				sparkles[j][0] = Math.abs(random.nextInt()) % GameMIDlet.screenWidth;
				sparkles[j][1] = Math.abs(random.nextInt()) % GameMIDlet.screenHeight;
				sparkles[j][2] = Math.abs(random.nextInt()) % 10;
			}

			tallyDone = true;
			resultTimer = 0;
			// Only a shot that beats bestScore replaces the saved replay header and fish rows.
			if(levelScore > bestScore)
			{
				bestScore = levelScore;
				int minHeight = playerImage.getHeight();
				int windowHeight = minHeight + (borderWidth * 2) + borderPadding;
				bestShot[0] = cameraX;
				bestShot[1] = cameraY;
				bestShot[2] = layer1Offset;
				bestShot[3] = layer2Offset;
				bestShot[4] = layer3Offset;
				bestShot[5] = layer4Offset;
				bestShot[6] = (viewX >> 10) - (playerImage.getWidth() >> 2);
				bestShot[7] = (viewY >> 10) - (playerImage.getHeight() >> 1);
				bestShot[8] = bestScore;
				bestShot[9] = levelIndex + 1;
				bestShot[10] = windowHeight;
				bestShotFish = shots;
			}
			return;
		}
		// One thousand units after the tally, play resumes and the bonus animation starts;
		// totalScore takes the shot once bonusTimer passes 2000.
		if(resultTimer > 1000)
		{
			inResults = false;
			hideBanner = false;
			bonusActive = true;
			bonusTimer = 0;
			// Crossing a milestone refills fuel up to the cap and moves the milestone to the first
			// multiple of 1000 at or above the running score: 2350 moves it from 1000 to 3000.
			if(totalScore + levelScore > nextMilestone && fuelReward > 0)
			{
				messageLines = TextWrapper.wrap(TableLoader.formatText(130, new String[] {
					"" + (fuelReward / 1000)}), GameMIDlet.screenWidth, font);
				while(nextMilestone < totalScore + levelScore)
					nextMilestone += 1000;
				fuel += fuelReward;
				if(fuel > 100000)
					fuel = 100000;
				fuelReward -= 5000;
				if(fuelReward < 0)
					fuelReward = 0;
				messageTimer = 4000;
			}
		}
	}

	/**
	 * Besides returning whether the current framing meets the objective, it sets alertState to 1
	 * whenever an active, unobstructed fish is inside the window, and update relies on that.
	 */
	private boolean isObjectiveMet()
	{
		boolean	met = false;
		int	framedCount = 0;
		int	half = playerImage.getWidth() / 2 >> 1;
		int	reach = half - half / 10;
		boolean	sawKind14 = false;
		boolean	sawOtherKind = false;
		for(int k = 0; k < fish.length; k++)
		{
			for(int l = 0; l < fish[k].length; l++)
			{
				if(!fish[k][l].active)
					continue;
				int	fishX = fish[k][l].posX - worldX;
				int	fishY = fish[k][l].posY - worldY;
				if(cameraX > levelWidth - GameMIDlet.screenWidth && fishX < levelWidth - GameMIDlet.screenWidth)
					fishX += levelWidth << 10;
				int x = viewX - fishX;
				int y = viewY - fishY;
				if((x >> 10) < reach && (x >> 10) > -reach && (y >> 10) < reach && (y >> 10) > -reach && !fish[k][l].hitsObstacle(true))
				{
					alertState = 1;
					if(mode == 0 && !levelComplete)
					{
						// Mode 0 objectives by level: 0 needs type 1, 1 needs type 2, 2 any two
						// fish, 3 type 10, 5 a type not yet in caughtTypes, 6 two of type 16, and
						// 7 type 14 together with another type. Levels 4 and 8 are completed by
						// score in update.
						switch(levelIndex)
						{
						case 0:
							if(fish[k][l].typeId == 1)
								met = true;
							break;
						case 1:
							if(fish[k][l].typeId == 2)
								met = true;
							break;
						case 2:
							framedCount++;
							if(framedCount > 1)
								met = true;
							break;
						case 3:
							if(fish[k][l].typeId == 10)
								met = true;
							break;
						case 5:
							boolean	newType = true;
							for(int i2 = 0; i2 < caughtTypes.length; i2++)
								if(fish[k][l].typeId == caughtTypes[i2])
									newType = false;

							if(newType)
								met = true;
							break;
						case 6:
							if(fish[k][l].typeId == 16)
							{
								framedCount++;
								if(framedCount > 1)
									met = true;
							}
							break;
						case 7:
							if(fish[k][l].typeId == 14)
								sawKind14 = true;
							if(fish[k][l].typeId != 14)
								sawOtherKind = true;
							if(sawKind14 && sawOtherKind)
								met = true;
							break;
						case 4:
						default:
							break;
						}
					}
					else
					if(mode == 1 && fish[k][l].typeId == levelIndex + 18)
						met = true;
				}
			}

		}

		return met;
	}

	/**
	 * Each run takes one step per interval. With three pieces after the start, the position goes 0
	 * to 6: steps 0 to 3 shift the pieces after the position by the sign (three, two, one, then
	 * none), and steps 4 to 6 undo this. Position 7 resets to 0 and flips the sign, so the last
	 * piece sways up to 3 pixels each way.
	 */
	private void updateMovingPlatforms()
	{
		for(int j = 0; j < platforms.length; j += 6)
		{
			int piece = 0;
			if(elapsedTime - platforms[3 + j] > platforms[4 + j])
			{
				platforms[3 + j] = elapsedTime;
				platforms[1 + j]++;
				if(platforms[1 + j] > platforms[0 + j] * 2)
				{
					platforms[1 + j] = 0;
					platforms[2 + j] = -platforms[2 + j];
				}
				int step = platforms[2 + j];
				int position = platforms[1 + j];
				// Steps 0..n shift every piece after this position by the sign; steps n+1..2n
				// mirror the position and negate the sign, so each piece ends the cycle where it
				// began and the sign then flips for the next cycle.
				if(position > platforms[0 + j])
				{
					position = platforms[0 + j] * 2 - position;
					step = -step;
				}
				for(int i1 = 0; i1 < platforms[0 + j] + 1; i1++)
				{
					// The start piece, at index 0, never moves, because position is never below 0
					// here.
					if(piece > position)
						obstacles[platforms[5 + j] + i1][1] += step;
					piece++;
				}

			}
		}

	}

	public final void render(Graphics g)
	{
		drawBackground(g);
		int	j;
		int	i;
		// Fish are drawn in two passes around the obstacles, the false pass behind them and the
		// true pass in front; once levelOver is set no fish are drawn.
		for(i = 0; i < fish.length; i++)
		{
			for(j = 0; j < fish[i].length; j++)
				if(!levelOver)
					fish[i][j].draw(g, cameraX, cameraY, false);

		}

		drawObstacles(g);
		for(i = 0; i < fish.length; i++)
		{
			for(j = 0; j < fish[i].length; j++)
				if(!levelOver)
					fish[i][j].draw(g, cameraX, cameraY, true);

		}

		// Window width and height, and its top-left corner in pixels.
		int	i1 = playerImage.getWidth() / 2;
		int	j2 = playerImage.getHeight();
		int	l = (viewX >> 10) - (i1 >> 1);
		int	k = (viewY >> 10) - (j2 >> 1);
		if(inResults)
		{
			// After a shot, the screen stays white until idleTimer reaches 200 and then shows the
			// framed scene; when resultVisible is false the scene shows at once.
			if(tallyDone && idleTimer >= 200 || !resultVisible)
			{
				// Covers everything outside the window, then draws a white frame whose bottom
				// strip is borderPadding taller, to hold the score.
				g.setColor(86663);
				g.fillRect(0, 0, GameMIDlet.screenWidth, k);
				g.fillRect(0, k, l, j2);
				g.fillRect(l + i1, k, GameMIDlet.screenWidth - l - i1, j2);
				g.fillRect(0, k + j2, GameMIDlet.screenWidth, (GameMIDlet.screenHeight - k) - j2);
				int	k1 = l - borderWidth;
				int	l1 = l + i1;
				int	i2 = k - borderWidth;
				int	j3 = k + j2;
				g.setColor(0xffffff);
				g.fillRect(k1, i2, i1 + 2 * borderWidth, borderWidth);
				g.fillRect(k1, i2, borderWidth, j2 + 2 * borderWidth + borderPadding);
				g.fillRect(l1, i2, borderWidth, j2 + 2 * borderWidth + borderPadding);
				g.fillRect(k1, j3, i1 + 2 * borderWidth, borderWidth + borderPadding);
				int	k2 = k1 + (i1 >> 1);
				int	l2 = j3 + ((borderWidth + borderPadding) >> 1);
				StringBuffer buffer = new StringBuffer("");
				// With several fish the score is shown as the count and the per-fish average, so
				// 300 from three fish reads "3/100".
				int	shownScore = levelScore;
				if(hitCount > 1)
				{
					buffer.append("" + hitCount +
						"/");
					shownScore /= hitCount;
				}
				buffer.append("" + shownScore);
				drawText(g, buffer.toString(), k2, l2, Graphics.HCENTER | Graphics.VCENTER);
				g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
				// Sparkles play for 10 frames; each shows during the three frames just below its
				// own value and drops 2 pixels per frame.
				if(sparkleFrames < 10)
				{
					sparkleFrames++;
					for(int j1 = 0; j1 < sparkles.length; j1++)
						if(sparkles[j1][2] > sparkleFrames && sparkles[j1][2] - 4 < sparkleFrames)
							g.drawImage((Image) TDiver.getImage(-2147483567), sparkles[j1][0], sparkles[j1][1] + 2 * sparkleFrames, Graphics.TOP | Graphics.LEFT);

				}
			}
			else
			{
				g.setColor(0xffffff);
				g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
			}
		}
		else
		if(!outOfFuel)
		{
			int	j2Offset = 0;
			// When the objective is met, the window shows frame 1 and a check image blinks every
			// 500 units.
			if(alertState == 2)
			{
				j2Offset = -1;
				if(elapsedTime / 500 % 2 == 0 && !hideBanner)
					g.drawImage(checkImage, l, k, Graphics.TOP | Graphics.LEFT);
			}
			g.setClip(l, k, i1, j2);
			// Clipped to the window, the strip is shifted left by one window width per frame
			// index.
			g.drawImage(playerImage, l - (alertState + j2Offset) * i1, k, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
			if(bonusActive)
			{
				int	l2 = bannerImage.getHeight() >> 1;
				int	j3 = l + (i1 >> 1) - (bannerImage.getWidth() >> 1);
				int	k3 = k + j2 + l2;
				// On alternate 500-unit periods the banner's left 7 pixels are clipped away, and
				// the bar grows to 49 pixels over 2000 units while displayScore counts up.
				if(bonusTimer / 500 % 2 == 1)
					g.setClip(j3 + 7, k3, bannerImage.getWidth() - 7, bannerImage.getHeight());
				g.drawImage(bannerImage, j3, k3, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
				g.setColor(0x12f81);
				g.fillRoundRect(j3 + 23, k3 + 2, (49 * bonusTimer) / 2000, 5, 0, 0);
				displayScore = totalScore + (levelScore * bonusTimer) / 2000;
			}
		}
		int	hudY = digitFont.getHeight() >> 1;
		int	fuelSeconds = fuel / 1000;
		int	gaugeWidth = fuelGauge.getWidth() >> 1;
		int	gaugeHeight = fuelGauge.getHeight();
		int	gaugeX = gaugeWidth >> 1;
		int	gaugeY = hudY;
		//	left half of the gauge image is empty, right half is full
		g.setClip(gaugeX, gaugeY, gaugeWidth, gaugeHeight);
		g.drawImage(fuelGauge, gaugeX, gaugeY, Graphics.TOP | Graphics.LEFT);
		// Top of the filled part: half fuel on a 40-pixel gauge starts it 20 pixels down; below 10
		// seconds it blinks to full height.
		int	levelY = (gaugeY + gaugeHeight) - (fuel * gaugeHeight) / 100000;
		if(fuelSeconds < 10 && elapsedTime / 500 % 2 == 0)
			levelY = gaugeY;
		g.setClip(gaugeX, levelY, gaugeWidth, gaugeHeight);
		g.drawImage(fuelGauge, gaugeX - gaugeWidth, gaugeY, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		if(levelComplete && !hideBanner)
			g.drawImage(checkImage, gaugeWidth + gaugeWidth + gaugeWidth, hudY, Graphics.TOP | Graphics.LEFT);
		drawText(g, "" + displayScore, GameMIDlet.screenWidth - (gaugeWidth >> 1), hudY, Graphics.TOP | Graphics.RIGHT);
		if(!hideBanner && messageTimer > 0 && elapsedTime / 500 % 2 == 0 && messageLines != null)
		{
			int	i2 = font.getHeight() >> 2;
			g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
			g.setFont(font);
			// Vertically centres the block of lines, with a quarter line height between them; the
			// subtraction happens before the shift.
			int	l2 = GameMIDlet.screenHeight - (font.getHeight() * messageLines.length + i2 * (messageLines.length - 1)) >> 1;
			for(int k2 = 0; k2 < messageLines.length; k2++)
			{
				// Each line is centred and drawn twice, one pixel apart, to give it a shadow.
				int	i3 = GameMIDlet.screenWidth - font.stringWidth(messageLines[k2]) >> 1;
				g.setColor(0x12f81);
				g.drawString(messageLines[k2], i3 + 1, l2 + 1, Graphics.TOP | Graphics.LEFT);
				g.setColor(0xf7f700);
				g.drawString(messageLines[k2], i3, l2, Graphics.TOP | Graphics.LEFT);
				l2 += font.getHeight() + i2;
			}

		}
	}

	private	void	drawBackground(Graphics g)
	{
		int	hillWidth = hillTile.getWidth();
		int	bushWidth = bushTile.getWidth();
		int	cloudsWidth = 0;
		for(int	l = 0; l < cloudImages.length; l++)
			cloudsWidth += cloudImages[l].getWidth();

		int	sunWidth = sunImage.getWidth() / 2;
		int	hillHeight = hillTile.getHeight();
		int	bushHeight = bushTile.getHeight();
		int	cloudHeight = cloudImages[0].getHeight();
		// Hills follow cameraX at full speed, bushes and sun at a seventh and clouds at a
		// fourteenth; a negative start taken modulo the tile width makes each row begin at or left
		// of the screen edge.
		int	hillX = -(cameraX % hillWidth);
		int	bushX = -((layer1Offset / 7) % bushWidth);
		int	cloudX = -((layer2Offset / 14) % cloudsWidth);
		int	sunX = -((layer3Offset / 7) % sunWidth);
		int	groundY = levelHeight - cameraY;
		// Vertically, the bush line moves at three quarters of the ground's speed and the cloud
		// line at half. With the ground 100 pixels below the screen bottom, the bushes sit 75
		// below it before the tile heights are subtracted.
		int	bushY = (groundY - (groundY - GameMIDlet.screenHeight) / 4) - hillHeight;
		int	cloudY = (groundY - (groundY - GameMIDlet.screenHeight) / 2) - hillHeight - bushHeight;
		g.setColor(skyColor);
		g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		for(; cloudX < GameMIDlet.screenWidth; cloudX += cloudsWidth)
		{
			int	j3 = 0;
			for(int	l = 0; l < cloudImages.length; l++)
			{
				g.drawImage(cloudImages[l], cloudX + j3 + offsetX, cloudY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
				j3 += cloudImages[l].getWidth();
			}

		}

		g.setColor(groundColor);
		// Ground colour fills from the cloud line down; the bushes and the middle band then paint
		// over the lower part.
		g.fillRect(0, cloudY + offsetY, GameMIDlet.screenWidth, GameMIDlet.screenHeight - cloudY - offsetY);
		if(bonusKind != 0)
		{
			// The bonus moves right one screen width per 15000 units after its spawn time,
			// starting at the left edge, and cycles frames 0, 1, 2, 1 every 500 units.
			int	k3 = ((elapsedTime - bonusSpawnTime) * GameMIDlet.screenWidth) / 15000;
			int	j4 = cloudY - cloudHeight - (bonusImage.getHeight() << 1);
			int	k4 = elapsedTime / 500 % 4;
			if(k4 == 3)
				k4 = 1;
			if(isOnScreen(k3, j4, bonusImage.getWidth() / 3, bonusImage.getHeight(), false))
				drawFrame(bonusImage, k3, j4, k4, 3, g);
		}
		for(; bushX < GameMIDlet.screenWidth; bushX += bushWidth)
			g.drawImage(bushTile, bushX + offsetX, bushY + offsetY, Graphics.BOTTOM | Graphics.LEFT);

		g.setColor(midGroundColor);
		g.fillRect(0, bushY + offsetY, GameMIDlet.screenWidth, GameMIDlet.screenHeight - bushY - offsetY);
		if(!previewMode)
			TDiver.paintSparkles(GameMIDlet.screenWidth, GameMIDlet.screenHeight, (scrolledX >> 10) * 5 >> 3, cameraY * 5 >> 3, elapsedTime >> 1, (100 * GameMIDlet.screenWidth * GameMIDlet.screenHeight) >> 16, g);
		for(int	k1 = 0; k1 < scenery.length; k1++)
		{
			int	l3 = scenery[k1][1];
			// Far-layer wrap in x/7 units: near the end of the loop, objects within the first
			// screen width are shifted by one loop length.
			if(layer4Offset > farLayerWidth - GameMIDlet.screenWidth * 7 && l3 < GameMIDlet.screenWidth)
				l3 += farLayerWidth / 7;
			int	i4 = l3 - layer4Offset / 7;
			// Scenery y is a height above the base of the bush line, which is bushY plus the hill
			// height.
			int	j4 = (-scenery[k1][2] + bushY) + hillHeight;
			if(isOnScreen(i4, j4, sceneryImages[scenery[k1][0]].getWidth(), sceneryImages[scenery[k1][0]].getHeight(), true))
				if(sceneryResourceIdFor(scenery[k1][0]) == -2147483575)
					drawFrame(sceneryImages[scenery[k1][0]], i4 + offsetX, (j4 + offsetY) - sceneryImages[scenery[k1][0]].getHeight(),
							elapsedTime / 500 % 4, 4, g);
				else
					g.drawImage(sceneryImages[scenery[k1][0]], i4 + offsetX, j4 + offsetY, Graphics.BOTTOM | Graphics.LEFT);
		}

		for(; hillX < GameMIDlet.screenWidth; hillX += hillWidth)
			g.drawImage(hillTile, hillX + offsetX, groundY + offsetY, Graphics.BOTTOM | Graphics.LEFT);

		// A two-frame sun row along the top of the level, alternating every 500 units.
		for(; sunX < GameMIDlet.screenWidth; sunX += sunWidth)
			drawFrame(sunImage, sunX + offsetX, -cameraY + offsetY, elapsedTime / 500 % 2, 2, g);
	}

	private	void	drawObstacles(Graphics g)
	{
		int i = GameMIDlet.screenWidth;
		int j = GameMIDlet.screenHeight;
		for(int k = 0; k < obstacles.length; k++)
		{
			int l = obstacles[k][1];
			if(cameraX > levelWidth - i && l < i)
				l += levelWidth;
			int i1 = l - cameraX;
			int j1 = levelHeight - obstacles[k][2] - cameraY;
			int k1 = obstacles[k][0];
			if(i1 + obstacleSizes[2 * k1 + 0] > 0 && i1 < i && j1 > 0 && j1 - obstacleSizes[2 * k1 + 1] < j)
				g.drawImage(obstacleImages[k1], i1 + offsetX, j1 + offsetY, Graphics.BOTTOM | Graphics.LEFT);
		}

	}

	/**
	 * Draws one frame of a horizontal strip of framesX frames: the clip is narrowed to that frame
	 * and the image shifted left by frameNumber frame widths. Parts left of or above the screen
	 * are trimmed from the clip, and the caller's clip is restored afterwards. Frame 2 of a
	 * 90-pixel, three-frame strip is drawn at x - 60.
	 */
	private	void drawFrame(Image img, int x, int y, int frameNumber, int framesX, Graphics g)
	{
		int	lClipX = g.getClipX();
		int	lClipY = g.getClipY();
		int	lClipW = g.getClipWidth();
		int	lClipH = g.getClipHeight();
		int	lWidth = img.getWidth() / framesX;
		int	lHeight = img.getHeight();
		int	lFullWidth = lWidth;
		if(x + lWidth > 0 && y + lHeight > 0)
		{
			int	lx = x;
			int	ly = y;
			if(x < 0)
			{
				lWidth += x;
				lx = 0;
			}
			if(y < 0)
			{
				lHeight += y;
				ly = 0;
			}
			g.clipRect(lx, ly, lWidth, lHeight);
			g.drawImage(img, x - frameNumber * lFullWidth, y, Graphics.TOP | Graphics.LEFT);
			g.setClip(lClipX, lClipY, lClipW, lClipH);
		}
	}

	private	void	drawText(Graphics g, String str, int x, int y, int anchor)
	{
		char[] lStr = str.toCharArray();
		// digitFont holds 11 glyphs indexed by character code minus 47, so '/' is glyph 0 and '0'
		// to '9' are glyphs 1 to 10. Each character is clipped to its cell i, and the strip is
		// shifted so the glyph lands there: '2' in cell 1 uses glyph 3.
		int lDigitWidth = digitFont.getWidth() / 11;
		int lDigitHeight = digitFont.getHeight();
		int	ax = (lStr.length * lDigitWidth) >> 1;
		int	ay = lDigitHeight >> 1;
		// Anchor TOP | RIGHT right-aligns at the top; any other value centres the text on x and y.
		if(anchor == (Graphics.TOP | Graphics.RIGHT))
		{
			ax = lStr.length * lDigitWidth;
			ay = 0;
		}
		int	lClipX = g.getClipX();
		int	lClipY = g.getClipY();
		int	lClipW = g.getClipWidth();
		int	lClipH = g.getClipHeight();
		for(int	i = 0; i < lStr.length; i++)
		{
			g.clipRect((x - ax) + i * lDigitWidth, y - ay, lDigitWidth, lDigitHeight);
			g.drawImage(digitFont, (x - ax) - ((lStr[i] - 47 - i) * lDigitWidth), y - ay, Graphics.TOP | Graphics.LEFT);
			g.setClip(lClipX, lClipY, lClipW, lClipH);
		}

	}

	/**
	 * With anchorBottom, y is the bottom edge, as for images drawn with anchor BOTTOM | LEFT.
	 */
	private boolean	isOnScreen(int x, int y, int width, int height, boolean anchorBottom)
	{
		if(anchorBottom)
		{
			if(x + width > 0 && x < GameMIDlet.screenWidth && y > 0 && (y - height) < GameMIDlet.screenHeight)
				return true;
		}
		else
		{
			if(x + width > 0 && x < GameMIDlet.screenWidth && y + height > 0 && y < GameMIDlet.screenHeight)
				return true;
		}
		return false;
	}

	/**
	 * Returns a summary (totalScore, 1 if the level is complete, and the type mask). The replay,
	 * the 11-value header followed by 5 values per fish, is included only when the level ended out
	 * of fuel with a recorded shot; two fish give 21 ints.
	 */
	public final int[][] saveState()
	{
		int[] summary = new int[3];
		summary[0] = totalScore;
		if(levelComplete)
			summary[1] = 1;
		else
			summary[1] = 0;
		summary[2] = caughtTypeMask;
		int[][] state = new int[2][];
		state[0] = summary;
		if(outOfFuel && bestShotFish != null)
		{
			int j = 0;
			int j1 = bestShotFish.length;
			int[] replay = new int[bestShot.length + j1 * 5];
			for(j = 0; j < bestShot.length; j++)
				replay[j] = bestShot[j];

			j = 0;
			for(int i1 = 0; i1 < j1; i1++)
			{
				for(int j2 = 0; j2 < 5; j2++)
				{
					replay[bestShot.length + j] = bestShotFish[i1][j2];
					j++;
				}

			}

			state[1] = replay;
		}
		else
		{
			state[1] = null;
		}
		return state;
	}

	/**
	 * Draws a saved replay in a window centred on (x, y). The camera and layer offsets are swapped
	 * for the saved ones, offsetX/offsetY shift the scene into the window, and the camera values
	 * are restored at the end. The fish indexes in the replay must match this instance's fish
	 * arrays.
	 */
	public final void renderReplay(int[] gameReplay, int x, int y, Graphics g)
	{
		previewMode = true;
		int windowWidth = playerImage.getWidth() / 2;
		int imageHeight = playerImage.getHeight();
		int windowHeight = imageHeight + borderWidth + borderPadding;
		int lClipX = g.getClipX();
		int lClipY = g.getClipY();
		int lClipW = g.getClipWidth();
		int lClipH = g.getClipHeight();
		previewX = x - (windowWidth >> 1);
		previewY = y - (windowHeight >> 1);
		int backupCameraX = cameraX;
		int backupCameraY = cameraY;
		int backupLayer1Offset = layer1Offset;
		int backupLayer2Offset = layer2Offset;
		int backupLayer3Offset = layer3Offset;
		int backupLayer4Offset = layer4Offset;
		cameraX = gameReplay[0];
		cameraY = gameReplay[1];
		layer1Offset = gameReplay[2];
		layer2Offset = gameReplay[3];
		layer3Offset = gameReplay[4];
		layer4Offset = gameReplay[5];
		// These offsets make the saved window corner land on previewX, just below the top border.
		offsetX = previewX - gameReplay[6];
		offsetY = (previewY - gameReplay[7]) + borderWidth;
		bestScore = gameReplay[8];
		bonusKind = 0;
		g.clipRect(previewX, previewY + borderWidth, windowWidth, imageHeight);
		drawBackground(g);
		drawObstacles(g);
		int i = (gameReplay.length - 11) / 5; // fish entries follow the 11-value header
		for(int i1 = 0; i1 < i; i1++)
		{
			int typeIndex = gameReplay[11 + i1 * 5 + 0];
			int fishIndex = gameReplay[11 + i1 * 5 + 1];
			int savedX = gameReplay[11 + i1 * 5 + 2];
			int savedY = gameReplay[11 + i1 * 5 + 3];
			int savedPhase = gameReplay[11 + i1 * 5 + 4];
			fish[typeIndex][fishIndex].drawAt(g, cameraX, cameraY, savedX, savedY, savedPhase, 1, offsetX, offsetY);
		}
		int	j1 = previewX - borderWidth;
		int	i2 = previewX + windowWidth;
		int	j2 = previewY;
		int	k2 = previewY + imageHeight + borderWidth;
		g.setColor(0xffffff);
		// The frame and score are drawn under the caller's clip, outside the photo area.
		g.setClip(lClipX, lClipY, lClipW, lClipH);
		g.fillRect(j1, j2, windowWidth + 2 * borderWidth, borderWidth);
		g.fillRect(j1, j2, borderWidth, imageHeight + 2 * borderWidth + borderPadding);
		g.fillRect(i2, j2, borderWidth, imageHeight + 2 * borderWidth + borderPadding);
		g.fillRect(j1, k2, windowWidth + 2 * borderWidth, borderWidth + borderPadding);
		int	l2 = j1 + (windowWidth >> 1);
		int	i3 = k2 + ((borderWidth + borderPadding) >> 1);
		drawText(g, "" + bestScore, l2, i3, Graphics.HCENTER | Graphics.VCENTER);
		cameraX = backupCameraX;
		cameraY = backupCameraY;
		layer1Offset = backupLayer1Offset;
		layer2Offset = backupLayer2Offset;
		layer3Offset = backupLayer3Offset;
		layer4Offset = backupLayer4Offset;
		offsetX = 0;
		offsetY = 0;
		previewMode = false;
	}

	/**
	 * Direction keys 0 to 3 replace any earlier direction; key 5 starts a shot unless one is
	 * already shown or the bonus animation is running; key 6 empties the tank, ending the level
	 * through the out-of-fuel climb. Nothing changes once fuel has run out.
	 */
	public final void onKeyPressed(int k)
	{
		if(!outOfFuel)
		{
			moveUp = moveDown = moveLeft = moveRight = false;
			switch(k)
			{
			case 0:
				moveUp = true;
				break;
			case 1:
				moveDown = true;
				break;
			case 2:
				moveLeft = true;
				break;
			case 3:
				moveRight = true;
				break;
			case 5:
				if(!inResults && !bonusActive)
				{
					inResults = true;
					hideBanner = true;
					tallyDone = false;
					levelScore = 0;
					hitCount = 0;
					sparkleFrames = 0;
					idleTimer = 0;
					resultVisible = true;
				}
				break;
			case 6:
				if(!inResults)
					fuel = 0;
				break;
			}
		}
	}

	public final void onKeyReleased(int k)
	{
		// Any release clears all four direction flags, whichever key it was.
		moveUp = moveDown = moveLeft = moveRight = false;
		if(!outOfFuel)
			switch(k)
			{
			case 0:
				moveUp = false;
				break;
			case 1:
				moveDown = false;
				break;
			case 2:
				moveLeft = false;
				break;
			case 3:
				moveRight = false;
				break;
			}
	}

	public final void releaseAllKeys()
	{
		moveUp = moveDown = moveLeft = moveRight = false;
	}

}
