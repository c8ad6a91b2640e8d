/*
 * Obstacle at a base x with three heights taken from the shared seeded Random, all scaled into
 * screen pixels.
 */
package io.galritix.example;

public class Hurdle
{
    public int x;
    public int y1, y2, y3;
    public boolean cleared;

    public Hurdle(Controller ctrlr, int posx)
    {
        x = posx;
        // next(657) gives 0..656, so y1 spans 450..1106; a draw of 500 gives y1 950, y2 500, y3
        // 600.
        y1 = Random.next(657) + 450;
        y2 = y1 - 450;
        y3 = y1 - 350;

        // Scale from base coordinates to screen coordinates
        x = (int)(x * Controller.xScale);
        y1 = (int)(y1 * Controller.yScale);
        y2 = (int)(y2 * Controller.yScale);
        y3 = (int)(y3 * Controller.yScale);
    }
}
