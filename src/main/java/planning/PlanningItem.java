package planning;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the planning list in order: HeaderItem and RecipeRow entries.
 */
public class PlanningItem {
    public List<Object> items = new ArrayList<>();
}
