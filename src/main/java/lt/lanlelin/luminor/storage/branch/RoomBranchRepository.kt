/*
 * Implements BranchRepository on top of BranchDao. Every read loads all joined branch and hours
 * rows and then filters them in memory. Writes convert each Branch to rows and replace it through
 * the DAO's transactional insert.
 */
package lt.lanlelin.luminor.storage.branch

import branch.Branch
import branch.BranchRepository
import java.time.LocalDateTime
import app.text.toAsciiLatin

internal class RoomBranchRepository(
    private val binding: BranchDao
) : BranchRepository {

  override fun getAll(openNow: Boolean): List<Branch> {
    return search(city = null, text = null, openNow = openNow)
  }

  /**
   * Returns null when the id is unknown, and also when the branch has no hours rows, because the
   * query is an inner join.
   */
  override fun getById(id: String): Branch? {
    return binding.getBranchesWithOpeningHours(id)
        .entries
        .firstOrNull()
        ?.let { (branch, hours) ->
          branch.toBranch(hours)
        }
  }

  /**
   * Each branch gets its own transaction, so a failure partway through keeps the branches already
   * written.
   */
  override fun insertAll(values: List<Branch>) {
    values
        .map { it.toEntityWithHours() }
        .forEach { (branch, hours) ->
          binding.insertBranchWithOpeningHours(
              value = branch,
              opening = hours
          )
        }
  }

  override fun search(
      city: String?,
      text: String?,
      openNow: Boolean
  ): List<Branch> {

    // Captured once, so every branch is checked against the same instant.
    val now = LocalDateTime.now()
    val result = binding.getAllBranchesWithOpeningHours().entries
        .map { (branch, opening) -> branch.toBranch(opening) }
        .filter {
          // A null or blank city disables this filter; otherwise both sides pass through
          // toAsciiLatin before a case-sensitive substring check.
          city == null || city.isBlank() || it.city.toAsciiLatin()
              .contains(city.toAsciiLatin())
        }
        .filter {
          text == null || text.isBlank() || it.matchesText(text)
        }
        .filter {
          !openNow || it.openingHours.isOpenAt(now)
        }

    return result
  }

  override fun deleteAll() {
    binding.deleteAll()
  }

  /**
   * Also true when branch rows exist but none of them has hours rows.
   */
  override fun isEmpty(): Boolean {
    return binding.getAllBranchesWithOpeningHours().isEmpty()
  }
}
