package se.melroro.common.backend;

import org.joda.time.DateTime;

public class ServerModels$RecipeBoxInfo {
    public int count;
    public DateTime updatedAt;

    /**
     * Overloads rather than overrides Object.equals. Two values are equal when the counts match
     * and both dates are null or equal.
     */
    public boolean equals(ServerModels$RecipeBoxInfo other) {
        return other != null && this.count == other.count && (
                (this.updatedAt == null && other.updatedAt == null)
                        || (this.updatedAt != null && this.updatedAt.equals(other.updatedAt))
        );
    }
}
