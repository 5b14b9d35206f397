/*
 * Lays out count sprites evenly on a horizontal ring and animates the ring. init builds the
 * sprites hidden, reset moves the ring to an origin and shows it, and each update call grows the
 * radius, moves the center under a constant acceleration and repositions every sprite. The active
 * flag is shared by all of these. The effect turns itself off once its center drops more than 5
 * units below the floor height recorded by init or reset. init must run before reset or update,
 * because they index the arrays it creates.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Sprite3D;

// ring of sprite particles that expands and moves away from a center point
public final class ParticleEffect
{
    public Sprite3D[] sprites;
    /**
     * Toggled only when hasExtraSprites is true and extraDisabled is false; init does not create
     * these arrays.
     */
    public Sprite3D[] outlineSprites;
    public Sprite3D[] glowSprites;
    Pose[] positions;
    public Pose center;
    public boolean active;
    public byte count;

    float radius;
    boolean hasExtraSprites=false;
    boolean extraDisabled=false;
    float radiusGrowth, angleStep;
    float initialRadius;
    float gravity, initialVelocity;
    float velocity;
    /**
     * Height captured by init and reset; update hides the effect once center.y falls below floorY
     * minus 5.
     */
    float floorY;

    public final void init(Pose center, byte count, Image2D spriteImage,
                            Appearance appearance, float radius,
                            float radiusGrowth, float gravity, float initialVelocity)
    {
        try{
			this.count=count;
        this.sprites=new Sprite3D[count];
        this.positions=new Pose[count];
        this.active=true;
        this.radius=radius;
        initialRadius=radius;
        this.radiusGrowth=radiusGrowth;
        // Angle between neighbouring particles: with count 4 it is 6.285/4, about 1.571, so
        // particle i sits at angle 1.571*i around the center.
        angleStep=(float)(6.285/this.count);
        this.gravity=gravity;
        this.initialVelocity=initialVelocity;
        this.velocity=initialVelocity;
        this.floorY=center.y;
        // The center field starts at the origin, while the starting positions below use the center
        // argument; reset later overwrites this field.
        this.center=new Pose(0,0,0);

        for(int i=0;i<count;i++)
        {
            sprites[i]=new Sprite3D(true,spriteImage,appearance);
            sprites[i].scale(50,50,1.0f);
            positions[i]=new Pose();

            positions[i].x=(float)(center.x+radius*Math.cos(angleStep*i));
            positions[i].y=center.y;
            positions[i].z=(float)(center.z+radius*Math.sin(angleStep*i));
            sprites[i].setScope(2);
            sprites[i].setPickingEnable(false);
            // Sprites start hidden until reset shows them.
            sprites[i].setRenderingEnable(false);
        }
        }catch(Exception e){ System.out.println(" Custom  Particles Exception "+e);}
    }

	private void showSprites()
	{
		active=true;
		
		for(int i=0; i<count; ++i)
		{
			sprites[i].setRenderingEnable(true);
			if(hasExtraSprites&&!extraDisabled)
			{
				outlineSprites[i].setRenderingEnable(true);
				glowSprites[i].setRenderingEnable(true);
			}
		}
	}
	
	public final void hideSprites()
	{
		active=false;

		for(int i=0; i<count; ++i)
		{
			sprites[i].setRenderingEnable(false);
			if(hasExtraSprites&&!extraDisabled)
			{ 
				outlineSprites[i].setRenderingEnable(false);
				glowSprites[i].setRenderingEnable(false);
			}
		}
	}

	public final void update(final boolean isXAxis)
	{
		if(!active) return;

		// if not horizontal set y pos (default)
		if(!isXAxis)
		{
			// Worked example after reset with initialVelocity 3 and gravity 1: center.y goes +7,
			// +8, +8, +7, +5, +2, -2, -7 relative to floorY, so the eighth call deactivates the
			// effect.
			velocity-=gravity;
			radius+=radiusGrowth;
			center.y+=velocity;

			if(floorY>center.y+5)
			{
				active=false;
				hideSprites();
			}
		}
		else if(isXAxis) // horizontal
		{
			// Horizontal motion adds gravity to the velocity and shifts center.x instead of
			// center.y.
			velocity+=gravity;
			radius+=radiusGrowth;
			center.x+=velocity;

			if(floorY>center.y+5)
			{
				active=false;
				hideSprites();
			}
		}


		// This loop also runs on the call that deactivated the effect, so the hidden sprites still
		// receive their final translation.
		for(int i=0; i<count; ++i)
        {
            positions[i].x=(float)(center.x+radius*Math.cos(angleStep*i));
            positions[i].y=center.y;
            positions[i].z=(float)(center.z+radius*Math.sin(angleStep*i));

            sprites[i].setTranslation(positions[i].x, positions[i].y, positions[i].z);
    	}
	}

	public final void reset(final Pose origin)
	{
		radius=initialRadius;
		floorY=origin.y;
		this.velocity=initialVelocity;

		// The center starts 5 units above the origin while the sprites below are placed at origin
		// height; the first update moves them to the center's height.
		center.y=origin.y+5;
		center.x=origin.x;
		center.z=origin.z;

      for(int i=0;i<count;i++)
        {
            positions[i].x=(float)(origin.x+radius*Math.cos(angleStep*i));
            positions[i].y=origin.y;
            positions[i].z=(float)(origin.z+radius*Math.sin(angleStep*i));

            sprites[i].setTranslation(positions[i].x, positions[i].y, positions[i].z);
        }
		// showSprites sets active again, so update resumes animating.
		showSprites();
	}
}
