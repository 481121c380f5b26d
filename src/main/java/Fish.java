/*
 * Simulates and draws one fish in a world that wraps horizontally, with positions and velocities
 * kept in fixed point with 10 fractional bits. The constructor reads the fish's traits from a
 * table of eleven bytes per type and measures its sprite; spawn then places it just beside the
 * view and activates it, because update does nothing while inactive. Each update wanders or
 * flocks, keeps the fish in its vertical band, flees or hides while alarmed, and rolls a fear
 * check against the hero's distance and speed about once a second. It then clamps the speed, moves
 * and wraps the fish, and drops it once it is far from the view. Fish sharing one flock array read
 * each other's position and velocity, and scare writes alarm state into all of them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Fish
{

  private static final int screenHalfWidth = GameMIDlet.screenWidth >> 1;
  private static final int screenWidth = GameMIDlet.screenWidth;
  private static final int screenHeight = GameMIDlet.screenHeight;
  private final int neighborRadiusSq;
  /**
   * Eleven bytes per fish type, read by the constructor at offset fishtype * 11.
   */
  private static final byte typeData[] = TableLoader.loadBytes( 0x80000068 );
  public final int typeId;
  private final int fearRange;
  private final int fearStrength;
  private final int speedSensitivity;
  private final int maxSpeed;
  private final int fleeSpeed;
  private final int alarmDuration;
  public int schooling;
  private int behaviorMode;
  public final int points;
  private final int beatInterval;
  private final int fleeBeatInterval;
  public boolean active;
  /**
   * posX and posY are world pixels shifted left by 10; posY grows downward, and obstacle rows
   * below use y measured up from the bottom.
   */
  public int posX;
  public int posY;
  private Fish flock[];
  private int frameWidth;
  private int frameHeight;
  private int velX;
  private int velY;
  private int wanderTimer;
  private int actionTimer;
  private int alarmTimer;
  private int prevX;
  private int prevY;
  private int tailTimer;
  private int tailPhase;
  private int jitterX;
  private int jitterY;
  /**
   * Turn frame from 0 (facing left) to 4 (facing right), written by spawn and draw.
   */
  public int drawPhase;
  private int prevVelX;
  private boolean facingRight;
  private int flipTimer;
  private boolean deepWater;
  /**
   * Height in fixed point that a shallow fish keeps above the world bottom; deep fish ignore it.
   */
  private int depthOffset;
  /**
   * Rectangles as x, y, width, height quadruples, ending at the array end or at an x of -1. The
   * field holds whatever the last update passed, so it is null before the first update.
   */
  private int obstacles[];
  private int worldWidth;
  private int worldHeight;
  private int idleTimer;
  private boolean reachedTarget;
  private int targetX;
  private int targetY;


  /**
   * Tests the fish's centre point (pointOnly) or its whole frame against every obstacle rectangle,
   * using strict bounds. Deep fish never count as hidden in the point test. Y is flipped into the
   * obstacles' bottom-up coordinates before comparing.
   */
  public final boolean hitsObstacle( boolean pointOnly )
  {
    if( obstacles == null )
    {
      return false;
    }
    if( pointOnly && deepWater )
    {
      return false;
    }
    int fx = posX >> 10;
    int fy = worldHeight - ( posY >> 10 );
    if( !pointOnly )
    {
      fx = ( posX >> 10 ) - ( frameWidth >> 1 );
      fy = worldHeight - ( ( posY >> 10 ) + ( frameHeight >> 1 ) );
    }
    for( int i = 0; i < obstacles.length / 4 && obstacles[i * 4 + 0] != -1; i++ )
    {
      int ox = obstacles[i * 4 + 0];
      int oy = obstacles[i * 4 + 1];
      int twidth = obstacles[i * 4 + 2];
      int theight = obstacles[i * 4 + 3];
      if( pointOnly )
      {
        if( fx > ox && fx < ox + twidth && fy > oy && fy < oy + theight )
        {
          return true;
        }
        continue;
      }
      if( fx + frameWidth > ox && fx < ox + twidth && fy + frameHeight > oy && fy < oy + theight )
      {
        return true;
      }
    }

    return false;
  }


  /**
   * dir picks the left half (0), the right half (1) or the whole screen width (2) for a random
   * offset. Offsets below half place the fish left of the view, and the rest place it right of it.
   */
  public final void spawn( int sx, int sy, int dir, int px, int py )
  {
    switch( dir )
    {
    case 0:
      posX = Math.abs( RandomSource.random.nextInt() ) % screenHalfWidth;
      break;

    case 1:
      posX = screenHalfWidth + Math.abs( RandomSource.random.nextInt() ) % screenHalfWidth;
      break;

    case 2:
      posX = Math.abs( RandomSource.random.nextInt() ) % ( 2 * screenHalfWidth );
      break;
    }
    posY = Math.abs( RandomSource.random.nextInt() ) % GameMIDlet.screenHeight;
    // Example with screenWidth 240, sx 1000, frameWidth 40 and an offset of 50: posX = 1000 - 20 -
    // 120 + 50 = 910 pixels, left of the view. An offset of 150 gives 1000 + 240 + 20 + 30 = 1290
    // pixels.
    if( posX < screenHalfWidth )
    {
      posX = sx - ( frameWidth >> 1 ) - screenHalfWidth + posX << 10;
    }
    else
    {
      posX = sx + GameMIDlet.screenWidth + ( frameWidth >> 1 ) + posX - screenHalfWidth << 10;
    }
    posY = sy + posY << 10;
    // Initial velocity aims at the view centre in fixed point; update clamps it to maxSpeed later.
    velX = ( sx + ( GameMIDlet.screenWidth >> 1 ) << 10 ) - posX;
    velY = ( sy + ( GameMIDlet.screenHeight >> 1 ) << 10 ) - posY;
    if( posX < 0 )
    {
      posX += worldWidth << 10;
    }
    else if( posX >= worldWidth << 10 )
    {
      posX -= worldWidth << 10;
    }
    // nextInt() % 3000 can be negative, so the timer lands between 1001 and 6999 ms.
    wanderTimer = 4000 + RandomSource.random.nextInt() % 3000;
    actionTimer = 1000;
    alarmTimer = 0;
    idleTimer = 0;
    active = true;
    prevX = px;
    prevY = py;
    tailPhase = 1;
    tailTimer = 0;
    prevVelX = velX;
    flipTimer = 0;
    // drawPhase matches facingRight so draw does not shift posX on its first call.
    if( velX < 0 )
    {
      facingRight = false;
      drawPhase = 0;
      return;
    }
    facingRight = true;
    drawPhase = 4;
  }

  public final void update( int dt, int sx, int sy, int obstacles[],
							int heroX, int heroY )
  {
    if( !active )
    {
      return;
    }
    this.obstacles = obstacles;
    // About once a second, when not alarmed, a coin flip may move the fish between deep and
    // shallow water.
    idleTimer -= dt;
    if( idleTimer < 0 && alarmTimer <= 0 )
    {
      idleTimer = 1000;
      if( Math.abs( RandomSource.random.nextInt() ) % 2 == 0 )
      {
        adjustDepth();
      }
    }
    if( schooling == 0 )
    {
      // A new random drift of -63..63 per axis is chosen when wanderTimer expires. It is added on
      // every update call, whatever dt is.
      if( wanderTimer < 0 && alarmTimer <= 0 )
      {
        wanderTimer = 4000 + RandomSource.random.nextInt() % 3000;
        jitterX = RandomSource.random.nextInt() % 64;
        jitterY = RandomSource.random.nextInt() % 64;
      }
      velX += jitterX;
      velY += jitterY;
      wanderTimer -= dt;
    }
    else
    {
	  // ## Flocking: Cohesion ##
      int mvex = 0;
      int mvey = 0;
      int count = 0;
      for( int i = 0; i < flock.length; i++ )
      {
        if( flock[i] == this )
        {
          continue;
        }
        int orx = flock[i].posX;

		// loop across edge
        if( orx - posX < -( worldWidth << 9 ) )
        {
          mvex += orx + ( worldWidth << 10 ) - posX;
        }
        else if( orx - posX > worldWidth << 9 )
        {
          mvex += orx - ( worldWidth << 10 ) - posX;
        }
        else
        {
          mvex += orx - posX;
        }
        mvey += flock[i].posY - posY;
        count++;
      }

      if( count > 0 )
      {
        // Cohesion adds 1/1024 of the average offset to the other flock members.
        velX += ( mvex / count ) >> 10;
        velY += ( mvey / count ) >> 10;
      }
	  // ## Flocking: Alignment ##
      mvex = 0;
      mvey = 0;
      count = 0;
      for( int i = 0; i < flock.length; i++ )
      {
        if( flock[i] == this )
        {
          continue;
        }
        mvex += flock[i].velX;
        mvey += flock[i].velY;
        count++;
      }

      if( count > 0 )
      {
        // Alignment adds 20/1024 of the other members' average velocity.
        velX += ( 20 * ( mvex / count ) ) >> 10;
        velY += ( 20 * ( mvey / count ) ) >> 10;
      }
	  // ## Flocking: Separation ##
      mvex = 0;
      mvey = 0;
      for( int i = 0; i < flock.length; i++ )
      {
        if( flock[i] == this )
        {
          continue;
        }
        int orx = flock[i].posX;
        int distx;

		// loop across edge
        if( posX - orx < -( worldWidth << 9 ) )
        {
          distx = posX - ( orx - ( worldWidth << 10 ) );
        }
        else if( posX - orx > worldWidth << 9 )
        {
          distx = posX - ( orx + ( worldWidth << 10 ) );
        }
        else
        {
          distx = posX - orx;
        }
        int disty = posY - flock[i].posY;
        int dsx = distx >> 10;
        int dsy = disty >> 10;
        int d;
        // neighborRadiusSq is in square pixels. The push weight falls from 10 at zero distance to
        // 0 at the radius; for example, with a radius of 40 px and a neighbour 20 px away, tot =
        // 10 * 1200 / 1600 = 7.
        if( ( d = dsx * dsx + dsy * dsy ) < neighborRadiusSq )
        {
          int tot = 10 * ( neighborRadiusSq - d ) / neighborRadiusSq;
          mvex += ( tot * distx ) >> 10;
          mvey += ( tot * disty ) >> 10;
        }
      }
      velX += mvex;
      velY += mvey;
    }
	// stay between horizon and bottom of screen
    if( posY < 0x8000 )
    {
      velY += ( ( 0x8000 - posY ) * 80 ) >> 10;
    }
    else
    {
      int boty = worldHeight << 10;
      if( !deepWater )
      {
        boty -= depthOffset;
      }
      if( posY > boty - 0x8000 )
      {
        velY -= ( ( posY - ( boty - 0x8000 ) ) * 80 ) >> 10;
      }
    }
	// flee threats
    if( alarmTimer > 0 )
    {
      alarmTimer -= dt;
	  // hide from danger
      int type;
      if( ( type = behaviorMode ) == 1 )
      {
		  // find a hiding place
        if( targetX < 0 )
        {
          if( deepWater )
          {
            // A deep fish may first move to the shallow layer, because only shallow fish hide
            // behind obstacles.
            adjustDepth();
          }
          if( obstacles != null && obstacles[0] != -1 && deepWater == false )
          {
            int myx = posX >> 10;
            int myy = posY >> 10;
            int bestD = 100000;
            for( int j = 0; j < obstacles.length / 4 && obstacles[j * 4 + 0] != -1; j++ )
            {
              int ox = obstacles[j * 4 + 0];
              int oy = obstacles[j * 4 + 1];
              int twidth = obstacles[j * 4 + 2];
              int theight = obstacles[j * 4 + 3];
              int jx = ox + ( twidth >> 1 );
              // The obstacle's centre is converted from bottom-up to top-down rows to match posY.
              int jy = worldHeight - ( oy + ( theight >> 1 ) );
              int distx;
			  //loop across edge
              if( ( distx = jx - myx ) < -( worldWidth >> 1 ) )
              {
                distx = jx - ( myx - worldWidth );
              }
              else if( distx > worldWidth >> 1 )
              {
                distx = jx - ( myx + worldWidth );
              }
              int w;
              if( ( w = TDiver.approxDistance( distx, jy - myy ) ) < bestD )
              {
                targetX = jx;
                targetY = jy;
                bestD = w;
              }
            }

            // If the nearest cover is farther than three quarters of the screen width, the fish
            // flees the hero this frame instead.
            if( bestD > ( GameMIDlet.screenWidth * 3 ) >> 2 )
            {
              type = 0;
              targetX = -1;
            }
          }
          else
          {
            type = 0;
          }
        }
        if( targetX >= 0 )
        {
		// steer towards target
          int myx = posX >> 10;
          int myy = posY >> 10;
          int distx;
		  //loop across edge
          if( ( distx = targetX - myx ) < -( worldWidth >> 1 ) )
          {
            distx = targetX - ( myx - worldWidth );
          }
          else if( distx > worldWidth >> 1 )
          {
            distx = targetX - ( myx + worldWidth );
          }
          int disty = targetY - myy;
          // Within 16 px of the cover, the fish counts as hidden; update and the tail beat then
          // use a quarter of maxSpeed and the normal beat interval.
          if( TDiver.approxDistance( distx, disty ) < 16 )
          {
            reachedTarget = true;
          }
          int str = 50;
          // The pull is 50 times the pixel distance, far above any speed limit, so the clamp below
          // sets the final speed and only the direction comes from here.
          velX += str * distx;
          velY += str * disty;
        }
      }
      if( type == 0 )
      {
		// run from hero
        int herox = heroX << 10;
        int distx;
		//loop across edge
        if( posX - herox < -( worldWidth << 9 ) )
        {
          distx = posX - ( herox - ( worldWidth << 10 ) );
        }
        else if( posX - herox > worldWidth << 9 )
        {
          distx = posX - ( herox + ( worldWidth << 10 ) );
        }
        else
        {
          distx = posX - herox;
        }
        int disty = posY - ( heroY << 10 );
        int dsx = distx >> 10;
        int dsy = disty >> 10;
        int d;
        // 12544 is 112 squared, so the hero repels within 112 px. str falls from 50 at contact to
        // 0 at the edge, and horizontal flight always gets an extra 1600 away from the hero.
        if( ( d = dsx * dsx + dsy * dsy ) < 12544 )
        {
          int str;
          int thex = ( ( str = ( 50 * ( 12544 - d ) ) / 12544 ) * distx ) >> 10;
          if( thex >= 0 )
          {
            thex += 1600;
          }
          else
          {
            thex -= 1600;
          }
          velX += thex;
          velY += ( str * disty ) >> 10;
        }
      }
    }
	// check whether the hero's distance and speed scare the fish
    actionTimer -= dt;
    // actionTimer has gone negative, so the time since the last check is 1000 - actionTimer, which
    // is at least 1000 ms.
    if( actionTimer < 0 )
    {
      int herox = heroX << 10;
      int distx;
	  //loop across edge
      if( posX - herox < -( worldWidth << 9 ) )
      {
        distx = posX - ( herox - ( worldWidth << 10 ) );
      }
      else if( posX - herox > worldWidth << 9 )
      {
        distx = posX - ( herox + ( worldWidth << 10 ) );
      }
      else
      {
        distx = posX - herox;
      }
      int d;
      if( ( d = TDiver.approxDistance( distx >> 10, ( posY >> 10 ) - heroY ) ) < fearRange )
      {
        // Fear falls linearly from fearStrength percent at the hero to 0 at fearRange. For
        // example, fearRange 160, distance 80 and fearStrength 100 give 50.
        d = ( ( fearRange - d ) * 100 ) / fearRange * fearStrength / 100;
      }
      else
      {
        d = 0;
      }
      if( ( distx = heroX - prevX ) < -( worldWidth >> 1 ) )
      {
        distx = heroX - ( prevX - worldWidth );
      }
      else if( distx > worldWidth >> 1 )
      {
        distx = heroX - ( prevX + worldWidth );
      }
      // Hero speed is a percentage of a reference move of 80/1024 px per ms on both axes over the
      // elapsed time; at 1000 ms each axis is 78 px. With heroSpeed 100 and speedSensitivity 100
      // the fear stays at 50, a 50% chance to scare.
      int heroSpeed = ( 100 * TDiver.approxDistance( distx, heroY - prevY ) ) /
				  TDiver.approxDistance( ( 80 * ( 1000 - actionTimer ) ) >> 10, ( 80 * ( 1000 - actionTimer ) ) >> 10 );
      d = d * ( heroSpeed * speedSensitivity / 100 ) / 100;
      // A fish hidden inside an obstacle in the shallow layer is not scared by this check.
      if( Math.abs( RandomSource.random.nextInt() ) % 100 < d && !hitsObstacle( true ) )
      {
        scare();
      }
      // The hero position is stored so the next check can measure how far the hero moved.
      prevX = heroX;
      prevY = heroY;
      actionTimer = 1000;
    }

	// limit speed
    int w = TDiver.approxDistance( velX, velY );
    int maxspeed = maxSpeed;
    if( alarmTimer > 0 )
    {
      if( reachedTarget )
      {
        maxspeed = maxSpeed >> 2;
      }
      else
      {
        maxspeed = fleeSpeed;
      }
    }
    if( w > maxspeed )
    {
      // Scales both components by maxspeed / w in 1/1024 steps, which keeps the direction.
      int scale = ( maxspeed << 10 ) / w;
      velX = ( velX * scale ) >> 10;
      velY = ( velY * scale ) >> 10;
    }

	// track changes of swimming direction
    flipTimer -= dt;
    // A turn starts only after the previous 500 ms turn ends. prevVelX is also frozen during a
    // turn, so a sign change made meanwhile is caught once the timer runs out.
    if( flipTimer < 0 )
    {
      if( velX >= 0 && prevVelX < 0  )
      {
        flipTimer = 500;
        facingRight = true;
      }
      else if( velX < 0 && prevVelX >= 0 )
      {
        flipTimer = 500;
        facingRight = false;
      }
      prevVelX = velX;
    }

	// set position		
	posX += ( velX * dt ) >> 6;
    posY += ( velY * dt ) >> 6;
    if( posX < 0 )
    {
      posX += worldWidth << 10;
    }
    else if( posX >= worldWidth << 10 )
    {
      posX -= worldWidth << 10;
    }
	// above horizon
    if( posY < frameHeight << 9 )
    {
      posY = frameHeight << 9;
    }
	// below sea bed
    else
    {
      int boty = ( worldHeight - ( frameHeight >> 1 ) << 10 );
      if( !deepWater )
      {
        boty -= depthOffset;
      }
      if( posY > boty )
      {
        posY = boty;
      }
    }

	// ## Culling ##
    int margin = screenWidth;
    int heightmargin =  screenHeight;
    // A fish more than one screen height above or below the view, or one screen width beside it,
    // is deactivated. The first two horizontal branches handle a margin window that crosses the
    // world's left or right seam.
    if( posY >= ( sy - heightmargin ) << 10 && posY <= ( sy + GameMIDlet.screenHeight + heightmargin ) << 10 )
    {
      if( sx - margin < 0 )
      {
        if( posX < ( sx - margin + worldWidth ) << 10 && posX > ( sx + GameMIDlet.screenWidth + margin ) << 10 )
        {
          active = false;
        }
      }
      else if( sx + GameMIDlet.screenWidth + margin > worldWidth )
      {
        if( posX < ( sx - margin ) << 10 && posX > ( sx + GameMIDlet.screenWidth + margin - worldWidth ) << 10 )
        {
          active = false;
        }
      }
      else if( posX < ( sx - margin ) << 10 || posX > ( sx + GameMIDlet.screenWidth + margin ) << 10 )
      {
        active = false;
      }
    }
    else
    {
      active = false;
    }

	// tail beat
    tailTimer -= dt;
    if( tailTimer < 0 )
    {
      // Tail phase switches between 1 and 2; it beats faster with fleeBeatInterval while fleeing
      // and not hidden.
      tailPhase = tailPhase % 2 + 1;
      if( alarmTimer > 0 )
      {
        if( reachedTarget )
        {
          tailTimer = beatInterval;
        }
        else
        {
          tailTimer = fleeBeatInterval;
        }
      }
      else
      {
        tailTimer = beatInterval;
      }
    }
  }


  public final void draw( Graphics g, int sx, int sy, boolean onlyDeepWater )
  {
    // Each call draws either the deep layer or the shallow layer, so a fish appears only in the
    // pass for its layer.
    if( !active || onlyDeepWater && !deepWater || !onlyDeepWater && deepWater )
    {
      return;
    }
    int dir = 0;
    // During a turn, dir walks through frames 1 to 3. For example, just after turning right
    // flipTimer is 500, giving 4 - 4 = 0, and at 250 it gives 2, reaching 4 when the timer ends.
    if( flipTimer >= 0 )
    {
      dir = ( flipTimer * 4 ) / 500;
      if( facingRight )
      {
        dir = 4 - dir;
      }
    }
    else if( facingRight )
    {
      dir = 4;
    }
    else
    {
      dir = 0;
    }
	// shift position when the turn frame changes
    if( dir > drawPhase )
    {
      posX -= frameWidth << 7;
    }
    else if( dir < drawPhase )
    {
      posX += frameWidth << 7;
    }
    drawPhase = dir;
    drawAt( g, sx, sy, posX, posY, dir, tailPhase, 0, 0 );
  }

  public final void drawAt( Graphics g, int sx, int sy, int px, int py, int dir, int tailFrame, int tx, int ty )
  {
    int wrappedX = px >> 10;

	// loop across edge
    if( sx + GameMIDlet.screenWidth - worldWidth > wrappedX - ( frameWidth >> 1 ) )
    {
      wrappedX += worldWidth;
    }
    if( sx + worldWidth < wrappedX + ( frameWidth >> 1 ) )
    {
      wrappedX -= worldWidth;
    }
    px = wrappedX - sx;
    py = ( py >> 10 ) - sy;

    int tailx = px + tx;
    int taily = py + ty;

	int x0 = tailx - frameWidth >> 1;
	int y0 = taily - frameHeight >> 1;

	if( x0 + frameWidth <= 0 || x0 >= GameMIDlet.screenWidth || y0 + frameHeight <= 0 || y0 >= GameMIDlet.screenHeight )
    {
      return;
    }

    // Turn frames 1 and 3 share one image, mirrored for 3; any dir outside 0..4 draws nothing.
    switch( dir )
    {
    default:
      break;

    case 3:
      drawFrame( g, tailx, taily, 3, true );
      break;

    case 1:
      drawFrame( g, tailx, taily, 3, false );
      break;

    case 2:
      drawFrame( g, tailx, taily, 4, false );
      break;

    // Side views draw the body frame 0, then the tail frame given by tailFrame.
    case 0:
      drawFrame( g, tailx, taily, 0, false );
      drawFrame( g, tailx, taily, tailFrame, false );
      break;

    case 4:
      drawFrame( g, tailx, taily, 0, true );
      drawFrame( g, tailx, taily, tailFrame, true );
      break;
    }
  }


  private void drawFrame( Graphics g, int frameX, int frameY, int frame, boolean flipX )
  {
    // Types 18 and up each use their own sprite set from 9 on with palette 0. Lower types pair up:
    // for example, type 5 uses sprite set 2 with palette 1.
    int spriteIndex = typeId;
    int palette = 0;
    if( spriteIndex >= 18 )
    {
      spriteIndex -= 9;
    }
    else
    {
      palette = spriteIndex & 1;
      spriteIndex >>= 1;
    }
    spriteIndex = ( spriteIndex << 1 ) - 2147483542;
    TDiver.getImage( spriteIndex );
    // A null Graphics only measures the frame: the width is frames 0 and 1 side by side and the
    // height comes from frame 1. The constructor relies on this.
    if( g == null )
    {
      // only measure the frame size
      Image tail = (Image)TDiver.getImage( spriteIndex + ( palette * 69096 + 1111 * 1 ) );
      Image head = (Image)TDiver.getImage( spriteIndex + ( palette * 69096 + 1111 * 0 ) );
      frameWidth = head.getWidth() + tail.getWidth();
      frameHeight = tail.getHeight();
    }
    else if( flipX )
    {
      // Mirrored images are looked up as frame 8 - frame, so flipped frame 0 is 8 and flipped
      // frame 3 is 5. The extra key returns an int pair that offsets the image from the fish
      // position.
      Image fish = (Image)TDiver.getImage( spriteIndex + ( 69096 * palette + 1111 * ( 8 - frame ) ) );
      int framePos[] = (int[])TDiver.getImage( spriteIndex + ( 69096 * palette + 1111 * ( 8 - frame ) ) + 3141591 );
      g.drawImage( fish, frameX + framePos[0], frameY + framePos[1], Graphics.TOP | Graphics.LEFT );
    }
    else
    {
      Image fish = (Image)TDiver.getImage( spriteIndex + ( 69096 * palette + 1111 * frame ) );
      int framePos[] = (int[])TDiver.getImage( spriteIndex + ( 69096 * palette + 1111 * frame ) + 3141591 );
      g.drawImage( fish, frameX + framePos[0], frameY + framePos[1], Graphics.TOP | Graphics.LEFT );
    }
  }

  /**
   * A solitary fish alarms only itself, while a schooling fish alarms every entry of its flock for
   * its own alarmDuration. A fish that is already alarmed keeps its hiding target and only has its
   * timer restarted.
   */
  public final void scare()
  {
    if( schooling == 0 )
    {
      if( alarmTimer <= 0 )
      {
        reachedTarget = false;
        targetX = -1;
      }
      alarmTimer = alarmDuration;
      return;
    }
    for( int i = 0; i < flock.length; i++ )
    {
      if( flock[i].alarmTimer <= 0 )
      {
        flock[i].reachedTarget = false;
        flock[i].targetX = -1;
      }
      flock[i].alarmTimer = alarmDuration;
    }

  }

  private void adjustDepth()
  {
    // The layer never changes while the frame overlaps an obstacle. Moving to deep water always
    // succeeds, but moving to shallow water needs the fish to be above the shallow floor, which is
    // depthOffset higher.
    if( hitsObstacle( false ) )
    {
      return;
    }
    if( deepWater )
    {
      if( posY < ( worldHeight - ( frameHeight >> 1 ) << 10 ) - depthOffset )
      {
        deepWater = false;
      }
    }
    else
    {
      deepWater = true;
    }
  }


  public Fish( int fishtype, Fish flock[], int depth, int worldWidth, int worldHeight )
  {
    typeId = fishtype;
    this.flock = flock;
    // depth is in pixels and is stored in fixed point.
    depthOffset = depth << 10;
    this.worldWidth = worldWidth;
    this.worldHeight = worldHeight;
    deepWater = true;
    active = false;

    // Fear range is stored in units of 16 px, speeds as percentages of 16384 velocity units, alarm
    // duration in seconds, and beat intervals in units of 10 ms.
    fearRange = typeData[fishtype * 11 + 0] * 16;
    fearStrength = typeData[fishtype * 11 + 1] & 0xff;
    speedSensitivity = typeData[fishtype * 11 + 2] & 0xff;
    maxSpeed = ( typeData[fishtype * 11 + 3] * 16384 ) / 100;
    fleeSpeed = ( typeData[fishtype * 11 + 4] * 16384 ) / 100;
    alarmDuration = typeData[fishtype * 11 + 5] * 1000;
    schooling = typeData[fishtype * 11 + 6];
    behaviorMode = typeData[fishtype * 11 + 7];

    points = ( typeData[fishtype * 11 + 8] & 0xff ) * 5;
    beatInterval = ( typeData[fishtype * 11 + 9] & 0xff ) * 10;
    fleeBeatInterval = ( typeData[fishtype * 11 + 10] & 0xff ) * 10;

    // Sets frameWidth and frameHeight, which spawn, the clamps and the neighbour radius below
    // need.
    drawFrame( null, 0, 0, 0, false );
    int d = frameWidth;
    if( frameHeight > frameWidth )
    {
      d = frameHeight;
    }
    // The flocking separation radius is the larger frame dimension.
    neighborRadiusSq = d * d;
  }

}
