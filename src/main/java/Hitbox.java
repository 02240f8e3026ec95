/**
 * A frame's hit box, relative to the point the frame is drawn at; speed > 0 marks a frame of a
 * skill's effect that hits.
 */
public class Hitbox {
    int height;
    int offsetX;
    int offsetY;
    int speed;
    int width;
}
