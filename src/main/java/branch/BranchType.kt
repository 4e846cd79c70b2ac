/*
 * Branch is the only value, so every Branch record carries it.
 */
package branch

enum class BranchType {
    Branch
}
