/**
 * The race's scene; GameView only declares and clears it.
 */
public class SceneGraph
{
}
